/*
 * Runs one pairing session with a remote page through an HTTP mail relay. Each scheduled poll
 * first gets the session hello accepted by the relay. It then fetches sealed mail listed under
 * session.pageKeyTranscript, decrypts it, and handles requests, pings and byes. Requests go to the
 * Host, and replies go back as encrypted "res" mail posted under phoneKeyTranscript. Status
 * snapshots are pushed when marked dirty or on a slower refresh. The state moves pairing →
 * connected → ended, and only close sets ended and shuts down the executor. The async wrappers and
 * the scheduled polls all run on that one executor thread.
 */
package org.fenravik.app.dex;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class DexRemote {
    /**
     * The Host receives remoteChanged on connect and on close, supplies the status body, and
     * serves forwarded requests. A request result may carry "_status" to set the response code.
     */
    public interface Host {
        void remoteChanged(DexRemote remote);

        JSONObject status() throws JSONException;

        JSONObject request(
                DexRemote remote,
                String method,
                String path,
                JSONObject body)
                throws java.io.UnsupportedEncodingException,
                JSONException;
    }

    /**
     * Both callers here pass null as the fallback. handleRequest treats a null result as busy
     * (503), and sendStatus skips sending on null.
     */
    public interface Caller {
        <T> T call(Callable<T> task, T fallback);
    }

    /**
     * Only this many entries of one fetch response are handled; the rest are left for a later
     * poll.
     */
    private static final int MAX_MAIL_MESSAGES = 256;
    /**
     * 4 MiB, which is 4,194,304 bytes, caps the body that getJson reads.
     */
    private static final int MAX_HTTP_TEXT = 4 * 1024 * 1024;
    private static final long HTTP_TIMEOUT_MS = 8_000L;

    public final Caller caller;
    public final DexLink.Session session;
    public final String baseUrl;
    public final Host host;

    /**
     * A single named daemon thread, so pending polls do not keep the process alive.
     */
    public final ScheduledExecutorService executor =
            Executors.newSingleThreadScheduledExecutor(runnable -> {
                Thread thread = new Thread(runnable, "dex-remote");
                thread.setDaemon(true);
                return thread;
            });

    public final long createdAt =
            System.currentTimeMillis();
    /**
     * Polls run every 2.5 s. Pairing must finish within 3 minutes, the page may stay quiet for 6
     * minutes, and a session lasts at most 12 hours.
     */
    public long pollIntervalMs = 2500L;
    public long statusIntervalMs = 4000L;
    public long statusRefreshMs = 60_000L;
    public long pairingTimeoutMs = 180_000L;
    public long silentTimeoutMs = 6 * 60_000L;
    public long maxSessionMs = 12 * 60 * 60_000L;
    /**
     * Holds "pairing", "connected" or "ended". close is the only way to reach "ended", and once
     * there the state never changes.
     */
    public volatile String state = "pairing";
    public volatile String endReason = "";
    /**
     * Set by markStatusDirty and after each served request, and cleared by sendStatus.
     */
    public volatile boolean statusDirty = true;
    /**
     * Becomes true once the relay reports that it kept the hello; until then no mail is fetched.
     */
    public boolean delivered;
    /**
     * The highest "at" seen so far, sent as the since parameter on the next fetch.
     */
    public long lastMailAt;
    public long connectedAt;
    public long lastSeen;
    public long lastStatusAt;
    public String lastStatusJson = "";

    public DexRemote(
            Caller caller,
            DexLink.Session session,
            Host host) {
        this.caller = caller;
        this.session = session;
        // Trailing slashes are removed so that appending "/v1/mail" or a path yields a single
        // slash.
        baseUrl = DexLink.stripTrailingSlashes(
                session.qr.relay);
        this.host = host;
    }

    /**
     * The first poll runs at once, and each later poll starts 2500 ms after the previous one ends.
     * With a fixed delay, slow HTTP calls never overlap. pollIntervalMs is read only here.
     */
    public void startPolling() {
        executor.scheduleWithFixedDelay(
                this::poll,
                0, pollIntervalMs,
                TimeUnit.MILLISECONDS);
    }

    public void acceptPairing() {
        runAsync(this::markConnected);
    }

    public void refuseAsync() {
        runAsync(this::refuse);
    }

    public void markStatusDirty() {
        statusDirty = true;
    }

    public String getState() {
        return state;
    }

    public long getConnectedAt() {
        return connectedAt;
    }

    public void endSessionAsync(String reason) {
        runAsync(() -> endSession(reason));
    }

    public String getEndReason() {
        return endReason;
    }

    /**
     * After close has shut the executor down, execute throws and the exception is swallowed. Calls
     * made after a session has ended therefore do nothing.
     */
    public final void runAsync(Runnable task) {
        try {
            executor.execute(task);
        } catch (Exception ignored) {
        }
    }

    public final void poll() {
        if (state.equals("ended")) {
            return;
        }
        try {
            // The hello must reach the relay before any mail is fetched.
            if (!delivered) {
                try {
                    delivered = postMail(session.buildHello(
                            System.currentTimeMillis() / 1000L));
                } catch (Exception unreachable) {
                    // An unreachable relay leaves the hello undelivered, so the check below runs.
                }
                // The relay gets 20 s from creation to accept the hello. After that the session
                // closes as "relay" with no bye, because nothing has been delivered.
                if (!delivered && System.currentTimeMillis()
                        - createdAt > 20_000L) {
                    close("relay", false);
                    return;
                }
                if (!delivered) {
                    return;
                }
            }
            try {
                fetchMail();
            } catch (Exception unreachable) {
                // A failed fetch still lets the time limits below end the session.
            }
            long now = System.currentTimeMillis();
            // The pairing timeout only applies while the page has not been accepted. A connected
            // session is instead bounded by silence and by total length.
            if (state.equals("pairing")
                    && now - createdAt > pairingTimeoutMs) {
                close("expired", true);
                return;
            }
            if (state.equals("connected")) {
                if (now - lastSeen > silentTimeoutMs) {
                    close("silent", true);
                    return;
                }
                if (now - connectedAt > maxSessionMs) {
                    close("time", true);
                    return;
                }
                // Example: with the status dirty and 4 s since the last send, a send is attempted.
                // With nothing dirty, the status is still sent once 60 s have passed.
                if ((statusDirty && now - lastStatusAt
                        >= statusIntervalMs)
                        || now - lastStatusAt
                        >= statusRefreshMs) {
                    sendStatus(now);
                }
            }
        } catch (Exception ignored) {
        }
    }

    public final void fetchMail() throws IOException, JSONException {
        JSONObject response = getJson("/v1/mail?to=0x"
                + DexFiles.toHex(session.pageKeyTranscript)
                + "&since=" + lastMailAt);
        JSONArray mail = response == null
                ? null : response.optJSONArray("mail");
        for (int index = 0;
             mail != null
                     && index < mail.length()
                     && index < MAX_MAIL_MESSAGES;
             index++) {
            // Entries that are not objects are skipped without advancing lastMailAt.
            JSONObject message = mail.optJSONObject(index);
            if (message == null) {
                continue;
            }
            long at = message.optLong("at");
            if (at > lastMailAt) {
                lastMailAt = at;
            }
            // Accepts the hex with or without a leading "0x". Mail that fails to decrypt, where
            // decryptMessage returns null, is dropped silently.
            byte[] sealed = DexFiles.fromHex(
                    message.optString("sealed")
                            .replaceFirst("^0x", ""));
            JSONObject decrypted =
                    session.decryptMessage(sealed);
            if (decrypted != null) {
                handleMail(decrypted);
            }
            // A "bye" handled inside this loop ends the session, so the remaining entries are
            // ignored.
            if (state.equals("ended")) {
                return;
            }
        }
    }

    public final void handleMail(JSONObject message)
            throws JSONException {
        switch (message.optString("t")) {
            case "req":
                handleRequest(message);
                break;
            case "ping":
                if (state.equals("connected")) {
                    lastSeen = System.currentTimeMillis();
                }
                break;
            case "bye":
                close("page", false);
                break;
        }
    }

    private void handleRequest(JSONObject message)
            throws JSONException {
        String id = message.optString("id");
        // The id must be 1 to 32 lowercase hex digits. Since the reply has to echo the id, a
        // request with a bad id is dropped without any reply.
        if (!id.matches("\\A[0-9a-f]{1,32}\\z")) {
            return;
        }
        int status;
        JSONObject body;
        if (!state.equals("connected")) {
            status = 401;
            body = new JSONObject()
                    .put("ok", false)
                    .put("error", "not connected");
        } else {
            // A served request counts as activity, which keeps the silent timeout from firing.
            lastSeen = System.currentTimeMillis();
            String method = message.optString("method");
            String path = message.optString("path");
            // A missing or non-object body is forwarded as an empty object.
            JSONObject bodyValue =
                    message.optJSONObject("body") == null
                            ? new JSONObject()
                            : message.optJSONObject("body");
            body = caller.call(
                    () -> forwardRequest(
                            method, path, bodyValue),
                    null);
            if (body == null) {
                status = 503;
                body = new JSONObject()
                        .put("ok", false)
                        .put("error", "busy");
            } else {
                // The host may set the response code inline. For example,
                // {"_status":404,"ok":false} is sent with status 404 and a body without "_status".
                // Without that key the status is 200.
                status = body.optInt("_status", 200);
                body.remove("_status");
            }
            // A request may have changed what the host reports, so the next eligible poll sends a
            // fresh status.
            statusDirty = true;
        }
        sendMail(newMessage("t", "res")
                .with("id", id)
                .with("status", status)
                .with("body", body));
    }

    /**
     * Has effect only from "pairing". lastSeen starts at connectedAt, so the silent timer counts
     * from acceptance. The direct poll fetches mail at once and, because statusDirty is true and
     * lastStatusAt is 0, sends the first status.
     */
    public final void markConnected() {
        if (!state.equals("pairing")) {
            return;
        }
        state = "connected";
        connectedAt = System.currentTimeMillis();
        lastSeen = connectedAt;
        statusDirty = true;
        sendMail(newMessage("t", "pair")
                .with("state", "accepted"));
        host.remoteChanged(this);
        poll();
    }

    /**
     * The refusal message is sent only while pairing. The session then closes without a bye,
     * because the refusal already tells the page.
     */
    public final void refuse() {
        if (state.equals("pairing")) {
            sendMail(newMessage("t", "pair")
                    .with("state", "refused"));
        }
        close("refused", false);
    }

    public final void endSession(String reason) {
        close(reason, true);
    }

    public final JSONObject forwardRequest(
            String method,
            String path,
            JSONObject body)
            throws java.io.UnsupportedEncodingException,
            JSONException {
        return host.request(this, method, path, body);
    }

    /**
     * The flag is cleared before calling the host. If the host returns null, nothing is sent and
     * the flag stays clear until something marks it again. An unchanged snapshot inside the
     * refresh window is not resent, and lastStatusAt is left as it was.
     */
    public final void sendStatus(long now) {
        statusDirty = false;
        JSONObject status = caller.call(host::status, null);
        if (status == null) {
            return;
        }
        String text = status.toString();
        if (!text.equals(lastStatusJson)
                || now - lastStatusAt
                >= statusRefreshMs) {
            if (sendMail(newMessage("t", "status")
                    .with("body", status))) {
                lastStatusJson = text;
                lastStatusAt = now;
            } else {
                // A failed post marks the status dirty again, so a later poll retries it.
                statusDirty = true;
            }
        }
    }

    public final boolean sendMail(JSONObject message) {
        try {
            return postMail(session.encryptMessage(message));
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Calling this again does nothing. A bye is sent only when notify is true and the session was
     * live. The state becomes "ended" before remoteChanged, so the host sees the final state.
     * shutdown lets the task that is currently running finish.
     */
    public final void close(
            String reason,
            boolean notify) {
        if (state.equals("ended")) {
            return;
        }
        if (notify
                && (state.equals("connected")
                || state.equals("pairing"))) {
            sendMail(newMessage("t", "bye")
                    .with("why", reason));
        }
        state = "ended";
        endReason = reason;
        host.remoteChanged(this);
        executor.shutdown();
    }

    /**
     * Returns true only for HTTP 200 with a JSON reply whose "kept" is true. The reply is read
     * with a 4096-byte cap.
     */
    public final boolean postMail(byte[] sealed)
            throws IOException, JSONException {
        byte[] body = new JSONObject()
                .put("to",
                        "0x" + DexFiles.toHex(
                                session.phoneKeyTranscript))
                .put("sealed",
                        "0x" + DexFiles.toHex(sealed))
                .toString().getBytes(StandardCharsets.UTF_8);
        HttpURLConnection connection =
                (HttpURLConnection) new URL(
                        baseUrl + "/v1/mail")
                        .openConnection();
        try {
            connection.setConnectTimeout(
                    (int) HTTP_TIMEOUT_MS);
            connection.setReadTimeout(
                    (int) HTTP_TIMEOUT_MS);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty(
                    "Content-Type", "application/json");
            try (OutputStream out =
                         connection.getOutputStream()) {
                out.write(body);
            }
            if (connection.getResponseCode() != 200) {
                return false;
            }
            String text = readBounded(
                    connection.getInputStream(), 4096);
            return new JSONObject(text)
                    .optBoolean("kept");
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Any response code other than 200 gives null, which fetchMail treats as no mail.
     */
    public final JSONObject getJson(String path)
            throws IOException, JSONException {
        HttpURLConnection connection =
                (HttpURLConnection) new URL(
                        baseUrl + path)
                        .openConnection();
        try {
            connection.setConnectTimeout(
                    (int) HTTP_TIMEOUT_MS);
            connection.setReadTimeout(
                    (int) HTTP_TIMEOUT_MS);
            if (connection.getResponseCode() != 200) {
                return null;
            }
            return new JSONObject(readBounded(
                    connection.getInputStream(),
                    MAX_HTTP_TEXT));
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Reads until end of stream. The size check runs after each chunk is written, so up to max
     * plus 8191 bytes are buffered before IllegalStateException is thrown.
     */
    public static String readBounded(
            InputStream in,
            int max)
            throws IOException {
        ByteArrayOutputStream output =
                new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (;;) {
            int count = in.read(buffer);
            if (count <= 0) {
                break;
            }
            output.write(buffer, 0, count);
            if (output.size() > max) {
                throw new IllegalStateException("too large");
            }
        }
        return new String(output.toByteArray(),
                StandardCharsets.UTF_8);
    }

    public static JsonBuilder newMessage(
            String key,
            Object value) {
        return new JsonBuilder().with(key, value);
    }

    /**
     * with swallows any failure from put, so a value that cannot be stored just leaves its key
     * out, and chaining continues.
     */
    public static final class JsonBuilder
            extends JSONObject {
        public JsonBuilder with(String key, Object value) {
            try {
                put(key, value);
            } catch (Exception ignored) {
            }
            return this;
        }
    }
}
