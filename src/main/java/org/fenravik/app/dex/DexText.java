/*
 * Turns a helper snapshot into one status line for display. The stage picks the sentence, and the
 * offer's private coin picks whether it names XMR or XMZ. For stages that have a sentence, a
 * confirmation counter from the snapshot's progress is appended when one is present.
 */
package org.fenravik.app.dex;

import java.util.Locale;

import org.json.JSONObject;

// Human status wording for a trade's helper stage.
final class DexText {

  /**
   * False when the snapshot has no offer object, so the wording falls back to XMZ.
   */
  public static boolean isPrivateCoin(JSONObject snapshot) {
    JSONObject offer = snapshot.optJSONObject("offer");
    return offer != null && "XMR".equals(offer.optString("privateCoin"));
  }

  // The raw helper stage becomes a sentence, with the wait progress from the
  // snapshot (lock and sweep confirmations) folded in where it applies.
  public static String statusText(JSONObject snapshot) {
    String stage = snapshot.optString("stage");
    String coin = isPrivateCoin(snapshot) ? "XMR" : "XMZ";
    String text;
    switch (stage) {
      case "Start":
        text = "waiting for your approval";
        break;
      case "LockSent":
        text = "locking your coin";
        break;
      case "WaitingForEvmLock":
        text = "waiting for the buyer's coin";
        break;
      case "Locked":
        text = "waiting for the seller's " + coin;
        break;
      case "ClaimSent":
        text = "claiming your coin";
        break;
      case "Ready":
        text = "waiting for the seller to claim";
        break;
      case "XmzLocked":
        text = "waiting for the buyer to release";
        break;
      case "ReadySent":
        text = "releasing the swap";
        break;
      case "WaitingForRefund":
        text = "waiting for the buyer's refund";
        break;
      case "RefundSent":
        text = "refunding your coin";
        break;
      case "SweepingBack":
        text = "taking your " + coin + " back";
        break;
      case "Sweeping":
        text = "your " + coin + " is arriving";
        break;
      case "XmzLockSent":
        text = "locking your " + coin;
        break;
      case "Done(Swapped)":
        return "finished, swap complete";
      default:
        if (stage.startsWith("Done(")) {
          // The text between "Done(" and the closing bracket is lowercased, so "Done(Refunded)"
          // reads "finished (refunded)"; "Done(Swapped)" never gets here because its own case
          // comes first.
          return "finished (" + stage.substring(5, stage.length() - 1).toLowerCase(Locale.ROOT) + ")";
        }
        // An unknown stage is shown as it stands, with no progress appended.
        return stage;
    }
    JSONObject progress = snapshot.optJSONObject("progress");
    if (progress != null) {
      // Both "Sweeping" and "SweepingBack" start with "Sweeping" and read the sweep counter; every
      // other stage reads the lock counter.
      JSONObject counters = progress.optJSONObject(stage.startsWith("Sweeping") ? "xmzSweep" : "xmzLock");
      // A missing or zero "needed" shows no counter; needed 10 with 3 confirmations gives, for
      // example, "locking your XMZ (3/10)".
      if (counters != null && counters.optLong("needed") > 0) {
        return text + " (" + counters.optLong("confirmations") + "/" + counters.optLong("needed") + ")";
      }
    }
    return text;
  }
}
