package com.rallatec.app;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.OpenableColumns;
import android.util.Base64;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Captures a single incoming ACTION_SEND (image, PDF or text — one item at a time), stashes it
 * in a process-static holder (it can arrive before the plugin is loaded), notifies live
 * listeners, and hands it over once via takePending.
 */
@CapacitorPlugin(name = "ShareTarget")
public class ShareTargetPlugin extends Plugin {
    /**
     * 10 * 1024 * 1024 = 10,485,760 bytes. Reading stops once the buffer passes this, so at most
     * one extra 16,384-byte chunk is read first.
     */
    static final int MAX_FILE_BYTES = 10 * 1024 * 1024;

    private static final Object LOCK = new Object();
    /**
     * Holds at most one item. A newer share replaces one that has not been taken yet.
     */
    private static Shared pending;
    private static ShareTargetPlugin live;
    /**
     * Counts the shares as they arrive, and the newest one stored, so an older share whose read
     * ends later cannot replace it.
     */
    private static int arrived;
    private static int stored;

    @Override
    public void load() {
        synchronized (LOCK) { live = this; }
    }

    @Override
    protected void handleOnDestroy() {
        // Cleared only if it still points here, so destroying an older instance cannot drop a
        // newer one.
        synchronized (LOCK) { if (live == this) live = null; }
    }

    /** Called from MainActivity.onCreate/onNewIntent. Reads the stream off the UI thread. */
    static void accept(final Context context, Intent intent) {
        if (intent == null || !Intent.ACTION_SEND.equals(intent.getAction())) return;
        final String type = intent.getType();
        if (type == null || !(type.startsWith("text/") || type.startsWith("image/") || type.equals("application/pdf"))) return;
        // One-shot: clear the action so the same intent is not handled again.
        intent.setAction(null);

        final Shared shared = new Shared();
        CharSequence text = intent.getCharSequenceExtra(Intent.EXTRA_TEXT);
        if (text != null) shared.text = text.toString();
        shared.subject = intent.getStringExtra(Intent.EXTRA_SUBJECT);
        final Uri stream = streamOf(intent);
        final Context appContext = context.getApplicationContext();
        final int order;
        synchronized (LOCK) { order = ++arrived; }

        // The stream is read here rather than on the calling (UI) thread.
        new Thread(() -> {
            if (stream != null) readStream(appContext, stream, type, shared);
            // Nothing is stored unless there is text, file bytes or a too-large flag to report.
            if (shared.text == null && shared.bytes == null && !shared.tooLarge) return;
            ShareTargetPlugin plugin;
            synchronized (LOCK) {
                if (order < stored) return;
                stored = order;
                pending = shared;
                plugin = live;
            }
            // Notified outside the lock. The `true` argument keeps the event for a listener that
            // registers later.
            if (plugin != null) plugin.notifyListeners("shared", new JSObject(), true);
        }, "rallatec-share").start();
    }

    @SuppressWarnings("deprecation")
    private static Uri streamOf(Intent intent) {
        // API 33 added the typed overload; older releases only have the deprecated untyped one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) return intent.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        return intent.getParcelableExtra(Intent.EXTRA_STREAM);
    }

    private static void readStream(Context context, Uri uri, String intentType, Shared shared) {
        if (!ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) return;
        // Refuse URIs that point at this app's own providers.
        if (isOwnContent(uri, context.getPackageName())) return;
        ContentResolver resolver = context.getContentResolver();
        // The resolver's type wins; the intent type is only the fallback, and a wildcard
        // fallback is treated as a JPEG image.
        String contentType = resolver.getType(uri);
        if (contentType != null) shared.mimeType = contentType;
        else if (intentType.endsWith("/*")) shared.mimeType = "image/jpeg";
        else shared.mimeType = intentType;
        // Only images and PDFs are read. Other types stop here, but any text extra already
        // captured is kept.
        if (!shared.mimeType.startsWith("image/") && !shared.mimeType.equals("application/pdf")) return;

        shared.fileName = displayName(resolver, uri);
        try (InputStream input = resolver.openInputStream(uri)) {
            if (input == null) return;
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[16384];
            int read;
            // Bounded during the read: an oversized file is never fully held in memory.
            while ((read = input.read(buffer)) != -1) {
                output.write(buffer, 0, read);
                // Sets the flag and leaves bytes null, so the item reports tooLarge with no file.
                if (output.size() > MAX_FILE_BYTES) { shared.tooLarge = true; return; }
            }
            shared.bytes = output.toByteArray();
        } catch (Exception ignored) {
            // Unreadable stream: drop the file.
        }
    }

    /** True when the URI authority is this package or one of its subdomains. */
    static boolean isOwnContent(Uri uri, String ownPackage) {
        // A match in either the decoded or the encoded authority counts as own content.
        return isOwnAuthority(uri.getAuthority(), ownPackage)
            || isOwnAuthority(uri.getEncodedAuthority(), ownPackage);
    }

    /** Authority shape: strip userinfo and port; lowercase host must equal pkg or start with "pkg.". */
    static boolean isOwnAuthority(String authority, String ownPackage) {
        if (authority == null) return false;
        int userInfo = authority.lastIndexOf('@');
        if (userInfo >= 0) authority = authority.substring(userInfo + 1);
        int port = authority.indexOf(':');
        String host = (port >= 0 ? authority.substring(0, port) : authority).toLowerCase(Locale.ROOT);
        String pkg = ownPackage.toLowerCase(Locale.ROOT);
        // The "pkg." prefix matches "com.rallatec.app.files", but not
        // "com.rallatec.application".
        return host.equals(pkg) || host.startsWith(pkg + ".");
    }

    private static String displayName(ContentResolver resolver, Uri uri) {
        try (Cursor cursor = resolver.query(uri, new String[] {OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                String name = cursor.getString(0);
                if (name != null && !name.trim().isEmpty()) return name;
            }
        } catch (Exception ignored) {
            // Fall back to the default name.
        }
        // Used when the query fails, returns no row, or returns a blank name.
        return "shared-file";
    }

    @PluginMethod
    public void takePending(PluginCall call) {
        Shared shared;
        // Read and cleared under the same lock, so each item is handed out only once.
        synchronized (LOCK) {
            shared = pending;
            pending = null;
        }
        JSObject result = new JSObject();
        if (shared == null) {
            result.put("item", JSONObject.NULL);
            call.resolve(result);
            return;
        }
        JSObject item = new JSObject();
        item.put("text", shared.text != null ? shared.text : JSONObject.NULL);
        item.put("subject", shared.subject != null ? shared.subject : JSONObject.NULL);
        item.put("tooLarge", shared.tooLarge);
        // A too-large item is still returned, with file set to null, so the caller can report it.
        if (shared.bytes != null) {
            JSObject file = new JSObject();
            file.put("name", shared.fileName != null ? shared.fileName : "shared-file");
            file.put("mimeType", shared.mimeType);
            file.put("base64", Base64.encodeToString(shared.bytes, Base64.NO_WRAP));
            item.put("file", file);
        } else {
            item.put("file", JSONObject.NULL);
        }
        result.put("item", item);
        call.resolve(result);
    }

    @PluginMethod
    public void clearPending(PluginCall call) {
        synchronized (LOCK) { pending = null; }
        call.resolve();
    }

    private static final class Shared {
        String text;
        String subject;
        byte[] bytes;
        String fileName;
        String mimeType;
        boolean tooLarge;
    }
}
