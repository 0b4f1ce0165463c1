/*
 * Runs a loopback HTTP server and a relay entry point that share one request table, route, through
 * which a web page pairs with the wallet, reads trade and wallet status, and asks for swaps. On
 * the socket path, start binds a port and starts the accept loop; each connection is parsed in
 * handleSocket on the executor, checked for Host and Origin, and then passed to route through the
 * engine's worker. Relay requests arrive through request() and reach the same route with relayed
 * set. Both paths share the token hash, the pending pairing, the pending ask and the relay link
 * with UI calls such as confirmPairing, answerAsk and connectFromCode. The paired hash and origin
 * are saved to dataFile and reloaded by start, and each scanned code is recorded in a side file so
 * it is accepted once.
 */
package org.fenravik.app.dex;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A local HTTP server the DEX web page talks to. It binds 127.0.0.1 on the first free port from
 * {@code 38471} upward, checks {@code Origin} and {@code Host}, and answers pairing, status and
 * swap requests. The same request table also serves a relay link started from a scanned code.
 *
 * <p>The accept loop runs on a background thread; each request from the socket is answered through
 * {@link DexEngine#call}. {@link #remoteChanged} is handed to the engine with {@link DexEngine#post}
 * before it touches anything.
 */
final class DexBridge implements DexEngine.Listener, DexRemote.Host {

    /** Receives bridge changes and notices meant for the user. */
    public interface Listener {
        void bridgeChanged();
        void attention(String channel, String message, String caption);
    }

    /**
     * Supplies the pairing ids, the six-digit pairing codes, the bearer tokens and the randomness
     * for relay session creation.
     */
    public final SecureRandom random = new SecureRandom();
    /**
     * Four worker threads, each parsing and answering one accepted connection, so at most four
     * requests are handled at once and further sockets wait in the queue; stop shuts it down with
     * shutdownNow.
     */
    public final ExecutorService executor = Executors.newFixedThreadPool(4);
    /**
     * The wrapping listener built in the constructor, not the one passed in, so every
     * bridgeChanged also marks the relay status dirty.
     */
    public final Listener listener;
    /**
     * Holds the saved token hash and origin; its parent directory also holds the used-codes file
     * and the relay overrides read in connectFromCode.
     */
    public final File dataFile;
    public final DexEngine engine;

    /** SHA-256 of the paired token; comparison for auth is done against this. */
    public byte[] tokenHash;
    /** Origin the token was issued to. */
    public String origin = "";

    /**
     * Set only by start and not cleared by stop, so a second start, even after stop, returns
     * false.
     */
    public ServerSocket serverSocket;
    /**
     * Volatile because stop sets it on one thread while acceptLoop reads it on the server thread.
     */
    public volatile boolean closing;

    /**
     * A pairing waiting for the user, either requested by the page through POST /v1/pair or
     * started from a scanned code; code is the six-digit number or the relay session's sas that
     * the user compares.
     */
    public static final class Pairing {
        public String id;
        public String origin;
        public String code;
        public boolean scanned; // true for a pairing started from a scanned code
        public String relay = "";
    }
    /**
     * Only one pairing waits at a time; pairingExpiry is in seconds, and once a pairing ends the
     * page keeps polling with its id, which lastPairId and pairState answer while pendingToken
     * holds a fresh token until collected.
     */
    public Pairing pairing;
    public long pairingExpiry;
    public String pendingToken = "";
    public String pairState = "";
    public String lastPairId = "";

    /** Relay link to a computer, started from a scanned code. */
    public DexRemote remote;

    /**
     * A swap the page asked for through /v1/take, waiting for the user to answer in the app; it is
     * held in ask until answered or expired.
     */
    public static final class Ask {
        public String id;
        public String offerId;
        public String amount; // requested XMZ amount, empty for the whole offer
        public String side; // "buy" or "sell"
        public String coin; // coin name
        public String xmz;
        public long expiry; // in seconds
    }
    /**
     * askState and lastAskId report the outcome of the last ask in the status, and lastTakeTime,
     * in milliseconds, spaces accepted takes at least 3000 ms apart.
     */
    public Ask ask;
    public String askState = "";
    public String lastAskId = "";
    public long lastTakeTime;

    /** App wallets reported by the UI, included in the status. */
    public JSONObject appWallets = new JSONObject();

    /** Last trade the approval notice was shown for. */
    public String announcedTradeId = "";

    /**
     * The wrapper reads the remote field each time it is called, so it marks whichever relay link
     * is current when bridgeChanged fires, and then forwards to the caller's listener; attention
     * is passed through unchanged.
     */
    public DexBridge(DexEngine engine, File dataFile, Listener listener) {
        this.engine = engine;
        this.dataFile = dataFile;

        this.listener = new Listener() {
            @Override
            public void bridgeChanged() {
                if (remote != null) remote.markStatusDirty();
                listener.bridgeChanged();
            }

            @Override
            public void attention(String channel, String message, String caption) {
                listener.attention(channel, message, caption);
            }
        };
    }

    /** One reply as {@link DexBridge} built it; turned into bytes on the socket thread */
    public static final class Reply {
        /**
         * Starts at 200, so okReply leaves it untouched and only errorReply sets another code.
         */
        public int status = 200;
        public JSONObject body;
    }

    /** One parsed HTTP/1.1 request, from the local socket or the relay */
    public static final class Request {
        /**
         * Every field starts non-null so route and handleSocket can compare with equals even when
         * a header or part of the target is absent.
         */
        public String method = "";
        public String path = "";
        public String query = "";
        public String origin = "";
        public String host = "";
        public String token = ""; // bearer token
        public byte[] body = new byte[0]; // raw body bytes
        public boolean privateNetwork; // Access-Control-Request-Private-Network was sent
        public boolean relayed; // came in over the relay
    }

    public static final Pattern localOriginPattern =
            Pattern.compile("\\Ahttp://(localhost|127\\.0\\.0\\.1)(:[0-9]{1,5})?\\z");

    /**
     * If SHA-256 cannot be obtained, the result is an empty array, which never equals a stored
     * 32-byte hash, so authentication then fails.
     */
    public static byte[] sha256(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (Exception e) {
            return new byte[0];
        }
    }

    /**
     * Error bodies have the shape {"ok":false,"error":message}; the code becomes the HTTP status
     * on the socket and _status on the relay.
     */
    public static Reply errorReply(int code, String message) throws JSONException {
        Reply r = new Reply();
        r.status = code;
        r.body = new JSONObject().put("ok", false).put("error", message);

        return r;
    }

    public static Reply okReply(JSONObject body) {
        Reply r = new Reply();
        r.body = body;

        return r;
    }

    /**
     * Accepts a listed coin paired with XMZ or XMR, as in ETH/XMZ or USDT-BSC/XMR; /v1/refresh
     * additionally turns away the XMR side.
     */
    public static final Pattern pairPattern =
            Pattern.compile("\\A(ETH|BNB|SOL|USDT|USDT-BSC)/(XMZ|XMR)\\z");
    /**
     * An offer id must be 0x followed by exactly 64 hex digits.
     */
    public static final Pattern hashPattern = Pattern.compile("\\A0x[0-9a-fA-F]{64}\\z");
    /**
     * Up to nine integer digits with an optional fraction of one to eight digits: "12.5" matches,
     * "12." and ".5" do not.
     */
    public static final Pattern xmzAmountPattern =
            Pattern.compile("\\A[0-9]{1,9}(\\.[0-9]{1,8})?\\z");
    public static final Pattern amountPattern =
            Pattern.compile("\\A[0-9]{1,6}(\\.[0-9]{1,12})?\\z");

    /** Answers one request from the local socket or the relay. */
    public final Reply route(Request request) throws JSONException {
        // An empty or unparsable body becomes an empty object, so the optString and optBoolean
        // reads below fall back to their defaults instead of failing.
        JSONObject body;
        try {
            body = request.body.length == 0 ? new JSONObject() : new JSONObject(new String(request.body, "UTF-8"));
        } catch (Exception e) {
            body = new JSONObject();
        }

        // A relay request is authenticated by the connected relay link; a local one by the bearer
        // token and the paired origin.
        boolean authed;

        // Local requests need a non-empty token whose SHA-256 matches the stored hash, compared
        // with MessageDigest.isEqual, and they must also come from the paired origin, so a token
        // replayed from another allowed origin is refused.
        if (request.relayed) authed = remote != null && remote.getState().equals("connected");
        else authed = tokenHash != null && !request.token.isEmpty()
                && MessageDigest.isEqual(sha256(request.token.getBytes()), tokenHash)
                && request.origin.equals(origin);

        // Hello and pairing are answered only on the local socket
        if (request.relayed && (request.path.equals("/v1/hello") || request.path.equals("/v1/pair")))
            return errorReply(404, "unknown");

        // Answered without authentication; connected tells the page whether its stored token still
        // works, and the account fields are empty.
        if (request.method.equals("GET") && request.path.equals("/v1/hello")) {
            return okReply(new JSONObject()
                    .put("ok", true)
                    .put("app", "fenravik-wallet")
                    .put("bridge", 2)
                    .put("appWallets", true)
                    .put("connected", authed)
                    .put("account", "")
                    .put("solAccount", ""));
        }

        // The new request replaces any pairing whose 180 seconds have passed; its id is 16 random
        // bytes in hex and its code is zero-padded, so nextInt returning 4211 gives "004211".
        if (request.method.equals("POST") && request.path.equals("/v1/pair")) {
            long now = System.currentTimeMillis() / 1000L;

            // Only a pairing still inside its window blocks, so a stale pairing that was never
            // cleared can be overwritten here.
            if (pairing != null && now <= pairingExpiry)
                return errorReply(429, "another connection request is waiting in the wallet");

            Pairing np = new Pairing();
            np.id = randomToken(16);
            np.origin = request.origin;
            np.code = String.format(Locale.ROOT, "%06d", random.nextInt(1000000));

            pairing = np;
            pairingExpiry = now + 180;
            // Clearing the previous outcome keeps a poll for an older id from getting an answer
            // meant for the new one.
            pendingToken = "";
            lastPairId = "";
            pairState = "";

            listener.bridgeChanged();
            listener.attention("pair", "The DEX web page asks to connect",
                    "Open Fenravik Wallet, Swap, and compare the code: " + np.code);

            return okReply(new JSONObject().put("ok", true).put("id", np.id).put("code", np.code));
        }

        // The page polls with the id from POST /v1/pair: a matching waiting pairing answers
        // pending or, once past expiry, expired and is cleared; otherwise the outcome recorded in
        // lastPairId and pairState is returned.
        if (request.method.equals("GET") && request.path.equals("/v1/pair")) {
            String pid = "";

            // The query is not URL-decoded, and a later id= part overrides an earlier one.
            for (String kv : request.query.split("&"))
                if (kv.startsWith("id=")) pid = kv.substring(3);

            if (pairing != null && pairing.id.equals(pid)) {
                if (System.currentTimeMillis() / 1000L > pairingExpiry) {
                    pairing = null;
                    listener.bridgeChanged();
                    return okReply(new JSONObject().put("ok", true).put("state", "expired"));
                }

                return okReply(new JSONObject().put("ok", true).put("state", "pending"));
            }

            // An empty id is reported expired even while lastPairId is empty, so a poll without an
            // id never learns an outcome.
            if (pid.isEmpty() || !pid.equals(lastPairId))
                return okReply(new JSONObject().put("ok", true).put("state", "expired"));

            JSONObject j = new JSONObject().put("ok", true).put("state", pairState);

            // After the first poll clears pendingToken, later polls still report accepted but
            // carry no token.
            if (pairState.equals("accepted") && !pendingToken.isEmpty()) {
                // Handed over exactly once, then discarded
                j.put("token", pendingToken);
                pendingToken = "";
            }

            return okReply(j);
        }

        // Everything below requires the bearer token on the socket or the connected link on the
        // relay.
        if (!authed) return errorReply(401, "not connected");

        if (request.method.equals("GET") && request.path.equals("/v1/status"))
            return okReply(statusJson().put("ok", true));

        // GET is served only for hello, pair and status; other GETs and other methods get 404.
        if (!request.method.equals("POST")) return errorReply(404, "unknown");

        switch (request.path) {
            // These answer status 200 with ok false and a message, so the page can show the text
            // instead of handling an error.
            case "/v1/offer": case "/v1/direct/offer":
            case "/v1/direct/take": case "/v1/direct/cancel": case "/v1/direct/refresh":
            case "/v1/renew":
                /* The app only takes offers; making them is left to the desktop wallet. */
                return okReply(new JSONObject().put("ok", false)
                        .put("message", "The Fenravik Wallet app takes offers; posting your own offers is done in the desktop wallet for now."));
            // Nothing is moved here; ready is true only when both the engine's keys and its XMZ
            // wallet report ready.
            case "/v1/unlock": case "/v1/xmr-add": case "/v1/xmz-add": case "/v1/xmr-out":
            case "/v1/xmz-return": case "/v1/return":
                /* The app pays and collects with its own wallets, so these only report readiness. */
                return okReply(new JSONObject().put("ok", true).put("ready", engine.isKeysReady() && engine.isXmzWalletReady())
                        .put("message", "The Fenravik Wallet app pays from your wallets and sends what you get back to them by itself."));
            case "/v1/abandon":
                return okReply(new JSONObject().put("ok", engine.removeSelectedTrade()));
            case "/v1/refresh": {
                String pair = body.optString("pair");

                // For example, ETH/XMZ is passed to the engine, while ETH/XMR or an unlisted pair
                // gets 400.
                if (!pairPattern.matcher(pair).matches() || pair.endsWith("/XMR"))
                    return errorReply(400, "pair");

                return okReply(new JSONObject().put("ok", engine.requestMarket(pair)));
            }
            case "/v1/cancel":
                // The && means nothing is removed if the folder cannot be selected.
                return okReply(new JSONObject().put("ok", engine.selectTrade(body.optString("folder")) && engine.removeSelectedTrade()));
            // on defaults to true, so a missing or true field changes nothing and answers ok
            // false; only an explicit false switches auto-approval off and answers ok true.
            case "/v1/auto-approve": {
                /* Only switching auto-approval off is allowed from the page. */
                if (!body.optBoolean("on", true)) engine.setAutoApprove(false);

                return okReply(new JSONObject().put("ok", !body.optBoolean("on", true))
                        .put("autoApprove", engine.isAutoApprove()));
            }
            case "/v1/approve-all":
                return okReply(new JSONObject().put("ok", false).put("started", 0)
                        .put("message", "Approve trades in the Fenravik Wallet app."));
            // Finds the tradeId in the engine's list and selects that trade by its tradeDir; an
            // unknown id answers ok false.
            case "/v1/select-trade": {
                String id = body.optString("tradeId");
                JSONArray trades = engine.tradesJson();

                for (int i = 0; i < trades.length(); i++) {
                    if (trades.optJSONObject(i).optString("tradeId").equals(id))
                        return okReply(new JSONObject().put("ok",
                                engine.selectTrade(trades.optJSONObject(i).optString("tradeDir"))));
                }

                return okReply(new JSONObject().put("ok", false));
            }

            // Checks run in order: id format, amount format, the 3-second spacing, one waiting
            // ask, and the offer still being listed; a failing check leaves lastTakeTime
            // unchanged, so a rejected take does not restart the wait.
            case "/v1/take": {
                String smallId = body.optString("id");
                String xmz = body.optString("xmz");

                if (!hashPattern.matcher(smallId).matches()) return errorReply(400, "id");

                if (!xmz.isEmpty() && !xmzAmountPattern.matcher(xmz).matches())
                    return errorReply(400, "xmz");

                long now = System.currentTimeMillis();

                if (now - lastTakeTime < 3000) return errorReply(429, "wait a moment");

                // currentAsk also expires an old ask, so an ask past its time does not block a new
                // take.
                if (currentAsk() != null)
                    return okReply(new JSONObject().put("ok", false)
                            .put("message", "Another swap is waiting for your answer in the Fenravik Wallet app. Answer it there first."));

                JSONObject entry = engine.evmOfferJson(smallId);

                if (entry == null)
                    return okReply(new JSONObject().put("ok", false)
                            .put("message", "That offer is no longer listed. Refresh the offers."));

                lastTakeTime = now;
                Ask na = new Ask();
                na.id = randomToken(16);
                na.offerId = smallId;
                na.amount = xmz;
                // The side is the user's view: an offer marked sell-xmz means the user buys XMZ,
                // and anything else is treated as a sale.
                na.side = entry.optString("side").equals("sell-xmz") ? "buy" : "sell";
                na.coin = entry.optString("coinName");
                // An empty amount takes the whole offer, so the amount shown to the user comes
                // from the offer entry instead.
                na.xmz = xmz.isEmpty() ? entry.optString("xmz") : xmz;
                // now is in milliseconds, so the expiry is in seconds; for example, now 1,000,000
                // ms gives an expiry of 1000 + 300 = 1300.
                na.expiry = now / 1000L + 300;

                ask = na;
                lastAskId = "";
                askState = "";

                listener.bridgeChanged();
                listener.attention("ask", "The DEX web page asks for a swap",
                        "Open Fenravik Wallet, Swap, to check and confirm it: "
                        + (na.side.equals("buy") ? "buy " : "sell ") + na.xmz + " XMZ.");

                return okReply(new JSONObject().put("ok", true).put("confirm", true).put("ask", na.id)
                        .put("message", "Confirm this swap in the Fenravik Wallet app."));
            }

            // Over the relay this ends the link; on the socket it forgets the token, which logs
            // out every page using it.
            case "/v1/disconnect":
                if (request.relayed) disconnectRemote();
                else forgetToken();

                return okReply(new JSONObject().put("ok", true));

            default:
                return errorReply(404, "unknown");
        }
    }

    /**
     * Returns nbytes random bytes as hex, so 16 gives 32 characters and 32 gives 64.
     */
    public final String randomToken(int nbytes) {
        byte[] raw = new byte[nbytes];
        random.nextBytes(raw);

        return DexFiles.toHex(raw);
    }

    /**
     * Stores the hash in hex, or an empty string when unpaired, together with the origin; write
     * failures are ignored, so the pairing then lasts only until the app restarts.
     */
    public final void saveState() {
        try {
            DexFiles.writeText(dataFile, new JSONObject()
                    .put("tokenHash", tokenHash != null ? DexFiles.toHex(tokenHash) : "")
                    .put("origin", origin).toString());
        } catch (Exception ignored) { }
    }

    /** Starts the local server and restores a saved pairing; false if it runs already or no port is free. */
    public boolean start() {
        if (serverSocket != null) return false;

        // A saved pairing is restored only when the hash decodes to 32 bytes and its origin is
        // still allowed; otherwise the bridge starts unpaired.
        JSONObject saved = DexFiles.readJson(dataFile, 4096);

        if (saved != null) {
            byte[] hash = DexFiles.fromHex(saved.optString("tokenHash"));
            String savedOrigin = saved.optString("origin");

            if (hash != null && hash.length == 32 && isAllowedOrigin(savedOrigin)) {
                tokenHash = hash;
                origin = savedOrigin;
            }
        }

        // Tries ports 38471 to 38475 in turn on the loopback address with a backlog of 16 and
        // stops at the first that binds; if all five fail, start returns false.
        for (int i = 0; i < 5 && serverSocket == null; i++) {
            try {
                serverSocket = new ServerSocket(38471 + i, 16, InetAddress.getByName("127.0.0.1"));
            } catch (Exception e) {
                serverSocket = null;
            }
        }

        ServerSocket server = serverSocket;

        if (server == null) return false;

        // A daemon thread, so the accept loop does not keep the JVM alive on its own.
        Thread thread = new Thread(() -> acceptLoop(server), "dex-bridge");
        thread.setDaemon(true);
        thread.start();
        // Registered only after the server runs, so engineChanged events reach the bridge only
        // once it is serving.
        engine.addListener(this);

        return true;
    }

    /** Ends the relay link, closes the server and stops the workers. */
    public void stop() {
        // Set before the socket is closed so that acceptLoop treats the exception from accept as
        // shutdown and leaves the loop.
        closing = true;

        if (remote != null) remote.endSessionAsync("app");
        remote = null;

        try {
            if (serverSocket != null) serverSocket.close();
        } catch (Exception ignored) { }

        // Interrupts the workers; serverSocket stays set, so start cannot be called again on this
        // bridge.
        executor.shutdownNow();
    }

    public boolean isPaired() {
        return tokenHash != null;
    }

    public int getPort() {
        return serverSocket == null ? 0 : serverSocket.getLocalPort();
    }

    public String getOrigin() {
        return origin;
    }

    /** Takes the app wallets from the UI and tells the relay link. */
    public void setAppWallets(JSONObject wallets) {
        if (wallets != null) appWallets = wallets;

        if (remote != null) remote.markStatusDirty();
    }

    /** State of the relay link, or null when there is none. */
    public JSONObject remoteStatus() {
        // Works on a local copy so that remote being cleared meanwhile cannot change it halfway;
        // any exception while building the object gives null.
        DexRemote link = remote;

        if (link == null) return null;

        try {
            return new JSONObject().put("state", link.getState())
                    .put("origin", link.session.qr.origin)
                    .put("relay", link.baseUrl)
                    .put("id", link.session.shortId)
                    .put("since", link.getConnectedAt() / 1000L);
        } catch (Exception e) {
            return null;
        }
    }

    /** Accepts the waiting pairing request with this id. */
    public boolean confirmPairing(String id) {
        // currentPairing drops an expired pairing first, so one past its 180 seconds cannot be
        // confirmed.
        Pairing p = currentPairing();

        if (p == null || !p.id.equals(id)) return false;

        // A scanned pairing issues no token; the relay link carries on with the session, and
        // without a link the call fails and the pairing stays.
        if (p.scanned) {
            /* A scanned code: accepting lets the relay link go ahead */
            if (remote == null) return false;
            remote.acceptPairing();
            pairing = null;
            listener.bridgeChanged();

            return true;
        }

        /* Stash the token for the page to collect; it is handed over exactly once */
        String token = randomToken(32);
        tokenHash = sha256(token.getBytes());
        origin = p.origin;
        pairState = "accepted";
        lastPairId = id;
        pendingToken = token;
        pairing = null;
        saveState();
        listener.bridgeChanged();

        return true;
    }

    /** Refuses the waiting pairing request with this id. */
    public void refusePairing(String id) {
        // Reads pairing directly rather than through currentPairing, so a request past its expiry
        // that was never cleared can still be refused.
        Pairing p = pairing;

        if (p == null || !p.id.equals(id)) return;

        // Refusing a scanned pairing refuses and drops the relay link as well.
        if (pairing.scanned) {
            if (remote != null) remote.refuse();
            remote = null;
            pairing = null;
            listener.bridgeChanged();

            return;
        }

        // The page learns of the refusal on its next poll of GET /v1/pair with this id.
        pairState = "refused";
        lastPairId = id;
        pendingToken = "";
        pairing = null;
        listener.bridgeChanged();
    }

    /**
     * Connects to the DEX page from the text of a scanned code. Returns a message for the user when
     * it cannot, null once the relay link is started.
     */
    public String connectFromCode(String text) {
        // Null is treated as empty text, and surrounding whitespace is trimmed before parsing.
        DexLink.Qr qr = DexLink.parseQr(text == null ? "" : text.trim());

        if (qr == null)
            return "This is not the code of the Fenravik DEX page. On your computer, open dex.example/dex, press Connect Fenravik Wallet (phone) and scan the code it shows.";

        long now = System.currentTimeMillis() / 1000L;
        // checkCode returns a message for the user or null; it is given the time in seconds, the
        // configured site origins, the testnet flag and the relays from the overrides in the data
        // directory.
        String problem = DexLink.checkCode(qr, now, DexConfig.siteOrigins(), DexConfig.isTestnet(),
                new DexConfig.Overrides(dataFile.getParentFile()).getRelays());

        if (problem != null) return problem;

        // Only one pairing and one relay link can exist at a time, so both must be answered or
        // ended before a new code is scanned.
        if (currentPairing() != null) return "Another connection request is waiting in Swap. Answer it first.";

        if (remote != null) return "A computer is connected already. Disconnect it in Swap first.";

        // Each code is accepted once; recently used ones are kept on disk
        String codeKey = DexFiles.toHex(qr.session);
        // Entries are kept while their stored time plus 60 seconds has not passed, and at most 200
        // are carried over in iteration order; the rewritten file holds only these.
        JSONObject used = DexFiles.readJson(usedCodesFile(), 65536);
        JSONObject kept = new JSONObject();

        try {
            if (used != null) {
                Iterator<String> keys = used.keys();

                while (keys.hasNext()) {
                    String key = keys.next();

                    if (used.optLong(key) + 60L >= now && kept.length() < 200)
                        kept.put(key, used.optLong(key));
                }
            }

            // The duplicate check runs after pruning, so a code whose entry has already been
            // dropped is not recognised here.
            if (kept.has(codeKey)) return "This code was used already. Show a new one on the page and scan that.";

            // A new code is remembered until max(qr.expires, now) + 900 seconds, and dropped once
            // that plus 60 has passed; for example, scanned at now 1000 with qr.expires 990, it is
            // stored as 1900 and kept until now passes 1960.
            kept.put(codeKey, Math.max(qr.expires, now) + 900L);
        } catch (Exception e) {
            return "This code could not be read.";
        }

        // The code is recorded before the link starts, so a failed write stops the connection
        // instead of leaving the code reusable.
        if (!DexFiles.writeText(usedCodesFile(), kept.toString())) return "This code could not be read.";

        DexLink.Session session;

        try {
            // If creation fails here, the code stays recorded as used.
            session = DexLink.Session.create(qr, random);
        } catch (Exception e) {
            return "This code is not valid.";
        }

        // The link runs its calls through the engine's worker and reaches this bridge as its Host;
        // the pairing's code is the session's sas, for the user to compare with the page.
        DexRemote link = new DexRemote(engine::callOnWorker, session, this);
        Pairing np = new Pairing();
        np.id = randomToken(16);
        np.origin = qr.origin;
        np.code = session.keys.sas;
        np.scanned = true;
        np.relay = link.baseUrl;

        pairing = np;
        pairingExpiry = now + 180L;
        pendingToken = "";
        lastPairId = "";
        pairState = "";
        remote = link;
        // Polling starts only after pairing and remote are set, so link callbacks find them in
        // place.
        link.startPolling();
        listener.bridgeChanged();

        return null;
    }

    /**
     * Also drops a waiting ask, since it came from the page that is losing access, and saves the
     * unpaired state.
     */
    public void forgetToken() {
        tokenHash = null;
        origin = "";
        ask = null;
        saveState();
        listener.bridgeChanged();
    }

    /** Answers the waiting swap request with this id; returns it, or null if it is not waiting. */
    public Ask answerAsk(String id, boolean accepted) {
        // Goes through currentAsk, so an expired ask returns null; the outcome reaches the page
        // through the ask field of the status.
        Ask a = currentAsk();

        if (a == null || !a.id.equals(id)) return null;

        askState = accepted ? "accepted" : "refused";
        lastAskId = id;
        ask = null;
        listener.bridgeChanged();

        return a;
    }

    /** The waiting swap request; an expired one is dropped and reported as expired. */
    public Ask currentAsk() {
        // An ask is expired only once now is past its expiry: with an expiry of 1300 it is still
        // pending at 1300 and expired at 1301.
        if (ask != null) {
            long now = System.currentTimeMillis() / 1000L;
            Ask a = ask;

            if (now > a.expiry) {
                askState = "expired";
                lastAskId = a.id;
                ask = null;
            }
        }

        return ask;
    }

    /**
     * Ends only the current link; the later ended notice for this link finds remote already
     * cleared and only refreshes the UI.
     */
    public void disconnectRemote() {
        if (remote == null) return;

        remote.endSessionAsync("app");
        remote = null;

        // A pairing from a scanned code ends with its link
        if (pairing != null && pairing.scanned) pairing = null;

        listener.bridgeChanged();
    }

    @Override
    public void engineChanged() {
        // The relay status is marked dirty on every engine change, whether or not the page is
        // paired.
        if (remote != null) remote.markStatusDirty();

        // The approval notice is given only while a page holds a socket token.
        if (tokenHash != null) {
            String tradeId = engine.selectedTradeJson().optString("tradeId");

            // Tell the user once per trade that it waits for approval
            if (!tradeId.isEmpty() && engine.selectedTrade.needsApproval() && !announcedTradeId.equals(tradeId)) {
                announcedTradeId = tradeId;
                listener.attention("approve", "A swap is waiting for your approval",
                        "Open Fenravik Wallet, Swap, and check the amounts.");
            }
        }

        listener.bridgeChanged();
    }

    public final void acceptLoop(ServerSocket server) {
        // Each accepted socket is handed to the executor; an accept error while not closing is
        // ignored and the loop tries again.
        while (!closing) {
            try {
                Socket client = server.accept();
                executor.execute(() -> handleConnection(client, server));
            } catch (Exception e) {
                if (closing) break;
            }
        }
    }

    public final void handleConnection(Socket sock, ServerSocket server) {
        handleSocket(sock, server.getLocalPort());
    }

    /**
     * Serves one request per connection and then closes it; reads time out after 10 seconds of
     * silence.
     */
    public final void handleSocket(Socket sock, int port) {
        try (Socket s = sock) {
            s.setSoTimeout(10000);

            InputStream in = s.getInputStream();
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];

            // Read until the header block is complete.
            int headerEnd = -1;

            // The whole buffer is searched again after each chunk, and more than 65536 buffered
            // bytes without a header end closes the connection unanswered.
            while (headerEnd < 0) {
                int read = in.read(chunk);
                if (read < 0) return;

                buf.write(chunk, 0, read);
                if (buf.size() > 65536) return;

                headerEnd = headerEnd(buf.toByteArray());
            }

            byte[] all = buf.toByteArray();
            // ISO-8859-1 maps each byte to one character, so headerEnd, a byte index, is also a
            // character index; lines are split on LF and trimmed, which removes the CR.
            String head = new String(all, 0, headerEnd, "ISO-8859-1");
            String[] lines = head.split("\n");
            // The request line is split on single spaces into the method and the target; the
            // protocol version is not checked.
            String[] requestLine = lines[0].trim().split(" ");

            Request request = new Request();
            request.method = requestLine.length > 0 ? requestLine[0] : "";

            String target = requestLine.length > 1 ? requestLine[1] : "";
            int query = target.indexOf('?');
            request.path = query < 0 ? target : target.substring(0, query);
            request.query = query < 0 ? "" : target.substring(query + 1);

            long contentLength = 0;

            // Header names are compared in lower case, a later duplicate overwrites an earlier
            // one, and a non-numeric Content-Length closes the connection without a reply.
            for (int i = 1; i < lines.length; i++) {
                String line = lines[i].trim();
                int colon = line.indexOf(':');
                if (colon < 0) continue;

                String key = line.substring(0, colon).toLowerCase(Locale.ROOT);
                String value = line.substring(colon + 1).trim();

                switch (key) {
                    case "origin": request.origin = value; break;
                    case "host": request.host = value; break;
                    case "content-length":
                        try { contentLength = Long.parseLong(value); } catch (NumberFormatException e) { return; }
                        break;
                    case "authorization":
                        // The Bearer prefix is matched case-sensitively, so any other scheme
                        // leaves the token empty.
                        if (value.startsWith("Bearer ")) request.token = value.substring(7).trim();
                        break;
                    case "access-control-request-private-network":
                        request.privateNetwork = true;
                        break;
                }
            }

            // A body larger than 65536 bytes or a negative length closes the connection without a
            // reply.
            if (contentLength < 0 || contentLength > 65536) return;

            // Read the body.
            int bodyStart = headerEnd + 4;

            while (all.length < bodyStart + contentLength) {
                int read = in.read(chunk);
                if (read < 0) return;

                buf.write(chunk, 0, read);
                all = buf.toByteArray();
            }

            // The cast is within range because contentLength was limited to 65536 above.
            request.body = Arrays.copyOfRange(all, bodyStart, bodyStart + (int) contentLength);

            // Host must name the loopback address or localhost with the bound port, for example
            // localhost:38472 when that port was bound; any other name or port is refused with
            // 403.
            boolean hostOk = request.host.equals("127.0.0.1:" + port)
                    || request.host.equals("localhost:" + port);

            // A request without Origin, or from an origin not allowed, gets 403 and no CORS
            // headers.
            boolean originOk = hostOk && isAllowedOrigin(request.origin);

            int status;
            byte[] reply;

            if (!originOk) {
                status = 403;
                reply = "{\"ok\":false,\"error\":\"origin\"}".getBytes("UTF-8");
            } else if (request.method.equals("OPTIONS")) {
                status = 204;
                reply = new byte[0];
            } else {
                // route runs on the engine's worker, so the shared pairing, ask and link fields
                // are touched from there rather than from this socket thread; a null result is
                // answered with 503 busy.
                Reply r = engine.callOnWorker(() -> dispatch(request), null);

                if (r == null) {
                    status = 503;
                    reply = "{\"ok\":false,\"error\":\"busy\"}".getBytes("UTF-8");
                } else {
                    status = r.status;
                    reply = r.body.toString().getBytes("UTF-8");
                }
            }

            StringBuilder out = new StringBuilder();
            // Only 200 and 204 get their usual reason phrases; every other status is sent with the
            // text Error.
            out.append("HTTP/1.1 ").append(status)
                    .append(status == 200 ? " OK" : (status == 204 ? " No Content" : " Error"))
                    .append("\r\n");

            // The allowed origin is echoed exactly rather than with a wildcard, and Vary: Origin
            // keeps caches from reusing the answer for another origin.
            if (originOk) {
                out.append("Access-Control-Allow-Origin: ").append(request.origin).append("\r\n")
                   .append("Vary: Origin\r\n")
                   .append("Access-Control-Allow-Methods: GET, POST, OPTIONS\r\n")
                   .append("Access-Control-Allow-Headers: content-type, authorization\r\n")
                   .append("Access-Control-Max-Age: 600\r\n");

                // Answer the Private Network Access preflight for a trusted origin; the actual
                // request still needs the bearer token.
                if (request.privateNetwork)
                    out.append("Access-Control-Allow-Private-Network: true\r\n");
            }

            out.append("Content-Type: application/json\r\n")
               .append("Cache-Control: no-store\r\n")
               .append("Connection: close\r\n")
               .append("Content-Length: ").append(reply.length).append("\r\n\r\n");

            // The head and the body are written separately; the try-with-resources closes the
            // socket after the flush, as the Connection header announces.
            OutputStream os = s.getOutputStream();
            os.write(out.toString().getBytes("ISO-8859-1"));
            os.write(reply);
            os.flush();
        } catch (Exception ignored) {
            // Failed connections are just closed.
        }
    }

    /**
     * Returns the index where the first CRLFCRLF begins: for "GET / HTTP/1.1\r\n\r\n" the request
     * line is 14 bytes, so it returns 14 and the body starts at 18; it returns -1 while the
     * headers are incomplete.
     */
    public static int headerEnd(byte[] b) {
        for (int i = 0; i + 3 < b.length; i++)
            if (b[i] == '\r' && b[i + 1] == '\n' && b[i + 2] == '\r' && b[i + 3] == '\n')
                return i;

        return -1;
    }

    public final Reply dispatch(Request request) throws JSONException {
        return route(request);
    }

    /**
     * An origin is allowed only on an exact match with a configured site origin, or, on testnet
     * only, when it is a local http origin; an empty origin is never allowed.
     */
    public final boolean isAllowedOrigin(String origin) {
        if (origin.isEmpty()) return false;

        for (String allowed : DexConfig.siteOrigins())
            if (allowed.equals(origin)) return true;

        return DexConfig.isTestnet() && localOriginPattern.matcher(origin).matches();
    }

    /**
     * Copies only the listed keys that exist in the source, so the status carries only these
     * fields; a null source gives an empty object.
     */
    public static JSONObject pick(JSONObject source, String... keys) throws JSONException {
        JSONObject out = new JSONObject();
        if (source == null) return out;

        for (String k : keys) if (source.has(k)) out.put(k, source.get(k));

        return out;
    }

    /**
     * Keeps the engine's order and trims each trade to the listed fields.
     */
    public final JSONArray tradesJson() throws JSONException {
        JSONArray src = engine.tradesJson();
        JSONArray out = new JSONArray();

        for (int i = 0; i < src.length(); i++)
            out.put(pick(src.optJSONObject(i), "tradeId", "selected", "role", "stage", "done",
                    "awaitingApproval", "approved", "chainId", "value", "xmzAmount", "privateCoin"));

        return out;
    }

    /**
     * Served both for GET /v1/status and to the relay through status(); the account fields are
     * sent empty.
     */
    public final JSONObject statusJson() throws JSONException {
        JSONObject evm = engine.evmMarketsJson();
        JSONObject markets = new JSONObject();
        Iterator<String> it = evm.keys();

        while (it.hasNext()) {
            String k = it.next();

            markets.put(k, pick(evm.optJSONObject(k), "coin", "chainId", "decimals", "configured",
                    "busy", "state", "mine", "message", "error", "withdrawal"));
        }

        JSONObject core = engine.selectedTradeJson();
        JSONObject trade = pick(core, "configured", "busy", "state", "tradeId", "commitment",
                "awaitingApproval", "awaitingFunding", "startRefusal", "error", "payout",
                "account", "solAccount", "openTrades", "autoApprove");
        trade.put("snapshot", pick(core.optJSONObject("snapshot"), "stage", "role", "done", "offer",
                "evmTxs", "xmzSweeps", "approved", "progress", "deadlines"));

        JSONArray features = new JSONArray();
        features.put("partial");
        features.put("usdt-v2");
        features.put("app-wallets");

        // The ask field shows the waiting ask as pending, otherwise the id and outcome of the last
        // one, or an empty object if there has been none; currentAsk may expire the ask here.
        JSONObject askJson = new JSONObject();
        Ask a = currentAsk();

        if (a != null) askJson.put("id", a.id).put("state", "pending");
        else if (!lastAskId.isEmpty()) askJson.put("id", lastAskId).put("state", askState);

        return new JSONObject()
                .put("wallet", pick(engine.xmzStatus(), "state", "balance", "unlocked", "address",
                        "keysReady", "keysExist", "keysBusy", "tradeAccount", "solTradeAccount",
                        "error"))
                .put("markets", markets)
                .put("trade", trade)
                .put("trades", tradesJson())
                .put("account", "")
                .put("solAccount", "")
                .put("appWallets", appWallets)
                .put("ask", askJson)
                .put("features", features);
    }

    /** Codes already used for the relay link, with the time they may be forgotten. */
    public final File usedCodesFile() {
        // Kept beside dataFile, in the same directory.
        return new File(dataFile.getParentFile(), "web-remote-used.json");
    }

    /**
     * Expires the pairing lazily when read; for a scanned pairing whose link is still in the
     * pairing state, the link is ended as well.
     */
    public Pairing currentPairing() {
        if (pairing != null && System.currentTimeMillis() / 1000L > pairingExpiry) {
            /* An expired scanned-code pairing also ends its relay link */
            if (pairing.scanned && remote != null && remote.getState().equals("pairing")) {
                remote.endSessionAsync("expired");
                remote = null;
            }

            pairing = null;
        }

        return pairing;
    }

    /**
     * A request arriving over the relay link, answered by the same {@link #route} table as the
     * local socket; only the current link counts as connected.
     */
    @Override
    public JSONObject request(DexRemote remote, String method, String path, JSONObject body)
            throws UnsupportedEncodingException, JSONException {
        // Only the current link counts as relayed; a call from any other link gets a 401-style
        // answer without reaching route.
        Request request = new Request();
        request.relayed = remote == this.remote;
        request.method = method;

        int query = path.indexOf('?');
        request.path = query < 0 ? path : path.substring(0, query);
        request.query = query < 0 ? "" : path.substring(query + 1);
        // The body is turned back into bytes so that route parses it the same way as a socket
        // body.
        request.body = body.toString().getBytes("UTF-8");

        if (!request.relayed) return new JSONObject().put("ok", false).put("error", "not connected")
                .put("_status", 401);

        Reply result = route(request);

        // Relay answers are JSON only, so the HTTP status travels in the _status field of the
        // body.
        return result.body.put("_status", result.status);
    }

    @Override
    public JSONObject status() throws JSONException {
        // Gives the relay the same payload as GET /v1/status.
        return statusJson().put("ok", true);
    }

    /** The relay link changed; handled on the engine. */
    @Override
    public void remoteChanged(DexRemote remote) {
        // Posted to the engine so the link fields are changed on the engine's thread rather than
        // the link's.
        engine.post(() -> onRemoteEnded(remote));
    }

    /** Drops the relay link once it has ended and tells the user when the page went away. */
    public final void onRemoteEnded(DexRemote remote) {
        // Only the current link, once ended, is cleared; a notice from an older link or a link
        // still running only refreshes the UI.
        if (remote == this.remote && remote.getState().equals("ended")) {
            this.remote = null;
            if (pairing != null && pairing.scanned) pairing = null;

            // "app" is the link ended from here, "refused" a refused pairing
            if (!remote.getEndReason().equals("app") && !remote.getEndReason().equals("refused"))
                listener.attention("pair", "The computer's DEX page is disconnected",
                        "The link to the DEX page on your computer has ended.");
        }

        listener.bridgeChanged();
    }

}
