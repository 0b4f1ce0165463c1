/*
 * Sends one JSON-RPC 2.0 request to a daemon on the loopback address and returns its result
 * object. callRpc reads a user and password from a cookie file and first sends the request without
 * credentials through exchangeHttp. On a 401 it builds an HTTP Digest header with
 * digestAuthorization, which hashes through md5Hex and a fresh randomNonce, and resends on the
 * same keep-alive socket. exchangeHttp reads the headers up to the blank line, then exactly
 * Content-Length body bytes, so the stream stays aligned for the next response. In callRpc every
 * failure ends as a null return.
 */
package org.fenravik.app.dex;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/** Raw-socket JSON-RPC client for the local daemon (HTTP/1.1 keep-alive,
 *  HTTP Digest auth). */
final class DexRpc {

  /**
   * Scans every line, the status line included, for the first header named Content-Length in any
   * letter case; 15 is the length of "content-length:". Returns -1 when the header is missing or
   * its value is not a number, so a response without it is rejected by the caller.
   */
  public static long contentLength(String headerBlock) {
    for (String l : headerBlock.split("\r\n")) {
      if (l.toLowerCase(Locale.ROOT).startsWith("content-length:")) {
        try { return Long.parseLong(l.substring(15).trim()); } catch (NumberFormatException e) { return -1; }
      }
    }
    return -1;
  }

  /** One JSON-RPC call to 127.0.0.1:port, with "user:password" credentials
   *  read from the cookie file; window is the socket read timeout in ms.
   *  Returns the result object, or null on any transport, HTTP or
   *  JSON-RPC failure. */
  public static JSONObject callRpc(int port, File cookieFile, String method, JSONObject params, int window) {
    try {
      byte[] cred = DexFiles.readBytes(cookieFile, 512);
      if (cred == null) return null;
      // trim drops a trailing newline from the cookie file.
      String s = new String(cred, "UTF-8").trim();
      // The limit of 2 splits only at the first colon, so "user:pa:ss" yields user "user" and
      // password "pa:ss"; a cookie without a colon fails.
      String[] up = s.split(":", 2);
      if (up.length != 2) return null;
      byte[] body = new JSONObject().put("jsonrpc", "2.0").put("id", "0")
          .put("method", method).put("params", params)
          .toString().getBytes("UTF-8");

      try (Socket sk = new Socket()) {
        // The connect timeout is fixed at 3000 ms, while window bounds each later read, so a
        // daemon that stalls mid-response ends in a SocketTimeoutException that is caught below.
        sk.connect(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 3000);
        sk.setSoTimeout(window);
        // The first attempt carries no Authorization header; the daemon's 401 supplies the realm
        // and nonce needed for the digest.
        String[] r = exchangeHttp(sk, port, body, null);
        if (r != null && r[0].equals("401")) {
          String clientNonce = randomNonce();
          // r[1] is empty when no usable Digest challenge was offered, in which case
          // digestAuthorization returns null and the call gives up.
          String auth = digestAuthorization(r[1], up[0], up[1], "POST", "/json_rpc", clientNonce);
          if (auth == null) return null;
          // The retry reuses the socket, which works because exchangeHttp has already read the
          // whole 401 body off the stream.
          r = exchangeHttp(sk, port, body, auth);
        }
        if (r == null || !r[0].equals("200")) return null;
        JSONObject env = new JSONObject(r[2]);
        if (env.has("error")) return null; // JSON-RPC error payload
        // optJSONObject gives null when result is missing or is not a JSON object, such as a bare
        // number or string.
        return env.optJSONObject("result");
      }
    } catch (Exception e) {
      return null; // transport, JSON syntax, or framing fault
    }
  }

  /** HTTP/1.1 POST to /json_rpc on an open socket. Returns
   *  [statusCode, digestChallengeOrEmpty, bodyUtf8] or null on a close
   *  before a complete response, an out-of-range content length, or an
   *  oversized header block. */
  public static String[] exchangeHttp(Socket sk, int port, byte[] body, String auth) throws IOException {
    // Content-Length is the byte count of the UTF-8 body, not its character count, so non-ASCII
    // parameters are framed correctly.
    StringBuilder req = new StringBuilder()
        .append("POST /json_rpc HTTP/1.1\r\n")
        .append("Host: 127.0.0.1:").append(port).append("\r\n")
        .append("Content-Type: application/json\r\n")
        .append("Connection: keep-alive\r\n")
        .append("Content-Length: ").append(body.length).append("\r\n");
    if (auth != null) req.append("Authorization: ").append(auth).append("\r\n");
    req.append("\r\n");
    OutputStream out = sk.getOutputStream();
    out.write(req.toString().getBytes("ISO-8859-1"));
    out.write(body);
    out.flush();

    // Read the header block byte by byte up to the CRLFCRLF terminator.
    InputStream in = sk.getInputStream();
    ByteArrayOutputStream hb = new ByteArrayOutputStream();
    int m = 0;
    // m counts how many bytes of CR LF CR LF have matched so far.
    while (m < 4) {
      int c = in.read();
      if (c < 0) return null;
      hb.write(c);
      // An even m expects CR (13) and an odd m expects LF (10). A mismatching CR restarts the
      // match at 1, any other mismatch resets to 0. For "\r\r\n\r\n", m goes 1, 1, 2, 3, 4.
      m = (c == ((m % 2 == 0) ? 13 : 10)) ? m + 1 : (c == 13 ? 1 : 0);
      // Caps the header block at 16384 bytes so a response that never sends a blank line cannot
      // grow the buffer without bound.
      if (hb.size() > 16384) return null;
    }
    String headerBlock = new String(hb.toByteArray(), "ISO-8859-1");
    long cl = contentLength(headerBlock);
    // The cap of 1 << 20 (1,048,576 bytes) limits the allocation and keeps the cast to int below
    // exact.
    if (cl < 0 || cl > (1 << 20)) return null;

    int n = (int) cl;
    byte[] resp = new byte[n];
    int off = 0;
    // read may return fewer bytes than asked, so it loops until all n bytes arrive; end of stream
    // before that gives null.
    while (off < n) {
      int rd = in.read(resp, off, n - off);
      if (rd < 0) return null;
      off += rd;
    }
    String challenge = "";
    String[] hl = headerBlock.split("\r\n");
    // From "HTTP/1.1 401 Unauthorized" the second space-separated token "401" is taken; a status
    // line without a space gives "".
    String status = hl[0].split(" ").length > 1 ? hl[0].split(" ")[1] : "";
    for (String l : headerBlock.split("\r\n")) {
      String ll = l.toLowerCase(Locale.ROOT);
      // The last matching Digest header wins, and any challenge mentioning md5-sess is skipped,
      // leaving challenge empty if it was the only one.
      if (ll.startsWith("www-authenticate:") && ll.contains("digest") && !ll.contains("md5-sess"))
        challenge = l.substring(17).trim();
    }
    return new String[] { status, challenge, new String(resp, "UTF-8") };
  }

  public static String digestAuthorization(String challenge, String u, String p, String method, String digestUri,
                                    String clientNonce) throws UnsupportedEncodingException, NoSuchAlgorithmException {
    // substring(6) below drops the six-letter "Digest" scheme name that this check requires.
    if (challenge == null || !challenge.toLowerCase(Locale.ROOT).startsWith("digest")) return null;
    Map<String, String> params = new HashMap<>();
    // Each match is key=value, where the value is either quoted, captured in group 3 and possibly
    // containing commas or spaces, or a bare token captured in group 4.
    Matcher pm = Pattern.compile("([a-zA-Z]+)=(\"([^\"]*)\"|([^,\\s]*))")
        .matcher(challenge.substring(6));
    while (pm.find()) {
      params.put(pm.group(1).toLowerCase(Locale.ROOT), pm.group(3) == null ? pm.group(4) : pm.group(3));
    }
    String realm = params.get("realm");
    String nonce = params.get("nonce");
    String qop = params.get("qop");
    String opaque = params.get("opaque");
    if (realm == null || nonce == null) return null;
    // This is HA1 = MD5(user:realm:password) and, below, HA2 = MD5(method:uri).
    String a1 = md5Hex(u + ":" + realm + ":" + p);
    String a2 = md5Hex(method + ":" + digestUri);
    String nonceCount = "00000001";
    StringBuilder sb = new StringBuilder("Digest username=\"")
        .append(u).append("\", realm=\"").append(realm).append("\", nonce=\"").append(nonce)
        .append("\", uri=\"").append(digestUri).append("\", algorithm=MD5");
    // Any qop value containing "auth" selects the qop form, with nc always 00000001 and the client
    // nonce mixed into the response hash; without qop the response is MD5(HA1:nonce:HA2).
    if (qop != null && qop.contains("auth")) {
      String resp = md5Hex(a1 + ":" + nonce + ":" + nonceCount + ":" + clientNonce + ":auth:" + a2);
      sb.append(", qop=auth, nc=").append(nonceCount)
          .append(", cnonce=\"").append(clientNonce).append("\", response=\"").append(resp).append("\"");
    } else {
      sb.append(", response=\"").append(md5Hex(a1 + ":" + nonce + ":" + a2)).append("\"");
    }
    // opaque is echoed back unchanged only when the server sent one.
    if (opaque != null) sb.append(", opaque=\"").append(opaque).append("\"");
    return sb.toString();
  }

  public static String md5Hex(String s) throws UnsupportedEncodingException, NoSuchAlgorithmException {
    MessageDigest md5 = MessageDigest.getInstance("MD5");
    // Encodes the text as ISO-8859-1 before hashing and hands the 16-byte digest to
    // DexFiles.toHex.
    byte[] d = md5.digest(s.getBytes("ISO-8859-1"));
    return DexFiles.toHex(d);
  }

  public static String randomNonce() {
    // 8 bytes from SecureRandom, passed to DexFiles.toHex, give the client nonce.
    byte[] b = new byte[8];
    new SecureRandom().nextBytes(b);
    return DexFiles.toHex(b);
  }

}
