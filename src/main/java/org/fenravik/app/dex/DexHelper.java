package org.fenravik.app.dex;

import android.os.Handler;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/** Runs the helper binary as a child process and hands back its JSON answer. */
final class DexHelper {
  public interface Done {
    void done(JSONObject result);
  }

  public final File helperBinary;
  public final File workDir;
  public final Handler handler;
  public final ExecutorService executor = Executors.newCachedThreadPool();
  public volatile String lastError = "";

  public DexHelper(File helperBinary, File workDir, Handler handler) {
    this.helperBinary = helperBinary;
    this.workDir = workDir;
    this.handler = handler;
  }

  public boolean isAvailable() {
    return helperBinary.isFile() && helperBinary.canExecute();
  }

  /** Most recent helper failure, phrased so it can be shown to the user. */
  public String getLastError() {
    return lastError;
  }

  public void shutdown() {
    executor.shutdownNow();
  }

  /**
   * Sends a request to the helper and delivers the parsed response, or null on any failure.
   *
   * <p>stderr is drained on its own thread, stdout is capped at {@code maxOutputBytes}, and a
   * watchdog destroys the process once {@code timeoutMillis} has passed.
   */
  public void request(
      final JSONObject request,
      final long timeoutMillis,
      final int maxOutputBytes,
      final Done done) {
    // The helper gets its own deadline, ten seconds short of the watchdog's and at least five.
    final byte[] requestBytes;
    try {
      // The helper gets a deadline in whole seconds, using integer division: 60000 ms gives 50,
      // and 12000 ms gives max(5, 2) = 5.
      request.put("deadlineSecs", Math.max(5, (timeoutMillis / 1000) - 10));
      requestBytes = request.toString().getBytes("UTF-8");
    } catch (Exception exception) {
      // Even when the request cannot be serialised, done is still called once on the handler
      // thread, with null.
      handler.post(() -> done.done(null));
      return;
    }
    executor.execute(
        () -> runHelper(timeoutMillis, requestBytes, maxOutputBytes, request, done));
  }

  public final void runHelper(
      long timeoutMillis,
      byte[] requestBytes,
      int maxOutputBytes,
      final JSONObject request,
      final Done done) {
    AtomicBoolean failed = new AtomicBoolean(false);
    StringBuilder stderr = new StringBuilder();
    JSONObject answer = null;
    Process process = null;
    try {
      ProcessBuilder builder = new ProcessBuilder(helperBinary.getAbsolutePath());
      builder.directory(workDir);
      // The child sees only LANG=C and inherits none of the app's environment.
      builder.environment().clear();
      builder.environment().put("LANG", "C");
      final Process startedProcess = builder.start();
      process = startedProcess;
      // Stands until the run chooses its own message below, so a failed write or read is reported.
      lastError = "it stopped without an answer";

      // The watchdog sets failed before destroy(), so a killed run is reported as timed out, not
      // as an unreadable answer.
      Thread watchdog =
          new Thread(
              () -> {
                try {
                  Thread.sleep(timeoutMillis);
                  failed.set(true);
                  startedProcess.destroy();
                } catch (InterruptedException ignored) {
                  // finished first
                }
              });
      watchdog.setDaemon(true);
      watchdog.start();

      // stdin is written and stdout read on this thread, so stderr needs its own reader or the
      // child can stall.
      Thread stderrReader =
          new Thread(
              () -> {
                try (InputStream errorStream = startedProcess.getErrorStream()) {
                  byte[] buffer = new byte[1024];
                  while (errorStream.read(buffer) >= 0) {
                    // drain so the child can't block on a full stderr pipe
                  }
                } catch (Exception ignored) {
                }
              });
      stderrReader.setDaemon(true);
      stderrReader.start();

      // Closing stdin after the single write gives the helper end-of-input, which marks the end of
      // the request.
      try (OutputStream stdin = startedProcess.getOutputStream()) {
        stdin.write(requestBytes);
      }

      ByteArrayOutputStream output = new ByteArrayOutputStream();
      boolean tooLarge = false;
      try (InputStream inputStream = startedProcess.getInputStream()) {
        byte[] buffer = new byte[8192];
        int read;
        while ((read = inputStream.read(buffer)) >= 0) {
          // The cap is checked before writing, so output never exceeds maxOutputBytes; the chunk
          // that would cross the cap is dropped.
          if (output.size() + read > maxOutputBytes) {
            tooLarge = true;
            break;
          }
          output.write(buffer, 0, read);
        }
      }
      if (tooLarge) {
        startedProcess.destroy();
      }

      int code = startedProcess.waitFor();
      // The watchdog is interrupted only after the child has exited, whether it ended on its own
      // or was destroyed.
      watchdog.interrupt();
      new StringBuilder()
          .append("exit ")
          .append(code)
          .append(tooLarge ? ", too much output" : "")
          .append(failed.get() ? ", timed out" : "")
          .append(", ")
          .append(output.size())
          .append(" bytes: ")
          .append((Object) stderr);
      // lastError is set on every run, even when an answer is accepted; it is meaningful only when
      // the result is null.
      if (failed.get()) {
        lastError = "it took longer than " + (timeoutMillis / 1000) + " seconds";
      } else if (tooLarge) {
        lastError = "its answer was too long";
      } else if (output.size() == 0) {
        lastError = "it stopped without an answer, code " + code;
      } else {
        lastError = "its answer was not understood, code " + code;
      }
      // An answer is kept only when it carries this schema and a boolean "ok". Text that does not
      // parse as JSON throws and yields null.
      if (!tooLarge && !failed.get()) {
        String responseText = new String(output.toByteArray(), "UTF-8").trim();
        JSONObject response = new JSONObject(responseText);
        if ("fenravik-xmz-evm-helper-response-v1".equals(response.optString("schema"))
            && response.opt("ok") instanceof Boolean) {
          answer = response;
        }
      }
    } catch (Exception exception) {
      exception.toString();
      // Only a failure before start replaces the message; later exceptions keep the one set
      // above.
      if (process == null) {
        lastError = "it could not be started";
      }
    } finally {
      // The request bytes are wiped on every path, so callers must not reuse the array.
      Arrays.fill(requestBytes, (byte) 0);
      if (process != null) {
        process.destroy();
      }
    }
    final JSONObject result = answer;
    handler.post(() -> done.done(result));
  }
}
