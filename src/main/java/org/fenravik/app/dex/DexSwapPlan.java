package org.fenravik.app.dex;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

// Swap arithmetic: which part of each open offer an order fills. A leg of an
// offer is the whole of it or at least its minimum, and a partial fill must
// always leave a minimum remaining.
final class DexSwapPlan {

  // The normalized quote asset a pay coin settles in: SOL and USDT are one,
  // BNB and USDT-BSC another, anything else stands alone.
  public static String chainOf(String coin) {
    // coin must not be null. USDT is grouped with SOL, and USDT-BSC with BNB.
    if (coin.equals("SOL") || coin.equals("USDT")) return "SOL";
    if (coin.equals("BNB") || coin.equals("USDT-BSC")) return "BNB";
    return coin;
  }

  // The fee fraction for a pay coin's chain.
  public static double feeRate(String coin) {
    // Only the chain key is matched, so USDT pays the SOL rate. ETH matches only as its own coin,
    // and any other chain pays no fee.
    switch (chainOf(coin)) {
      case "SOL":
        return 0.0045;
      case "BNB":
        return 0.0015;
      case "ETH":
        return 0.0045;
      default:
        return 0.0;
    }
  }

  public static final class Leg {
    public final Row row;
    public final long atoms;
    public final BigInteger wei;

    public Leg(Row row, long atoms, BigInteger wei) {
      this.row = row;
      this.atoms = atoms;
      this.wei = wei;
    }

    // The leg's atoms as an amount; empty when the leg takes the whole offer.
    public String formatAtoms(int decimals) {
      // Callers get an empty string for a whole-offer leg, not the full amount.
      return atoms == row.atoms ? "" : DexFiles.formatUnits(String.valueOf(atoms), decimals);
    }
  }

  public static final class Plan {
    public final List<Leg> legs = new ArrayList<>();
    public BigInteger totalWei = BigInteger.ZERO;
    public long totalAtoms;
    public boolean unfilled;
  }

  // An open offer reduced to what matters: its size, the smallest part that
  // may be bought, and its price in whole pay coin per whole xmz.
  public static final class Row {
    public final String id;
    public final long atoms;
    public final long minAtoms;
    public final BigInteger wei;
    public final double price;
    public final String maker;

    public Row(String id, long atoms, long minAtoms, BigInteger wei, double price, String maker) {
      this.id = id;
      this.atoms = atoms;
      this.minAtoms = minAtoms;
      this.wei = wei;
      this.price = price;
      this.maker = maker;
    }

    public BigInteger weiFor(long take) {
      // A partial take rounds down. For example, wei 1000, atoms 3 and take 1 give 333. A whole
      // take returns the offer's exact wei.
      return take == atoms
          ? wei
          : wei.multiply(BigInteger.valueOf(take)).divide(BigInteger.valueOf(atoms));
    }

    // Whole, or at least the minimum, with what is left over also at least
    // the minimum.
    public boolean canFill(long take) {
      if (take <= 0 || take > atoms) return false;
      if (take == atoms) return true;
      // For example, with atoms 10 and min 3, a take of 7 passes because it leaves 3. A take of 8
      // fails because it leaves 2, and a take of 2 fails because it is under the minimum.
      return hasMinimum() && take >= minAtoms && atoms - take >= minAtoms;
    }

    // Whether the offer may be bought in part.
    public boolean hasMinimum() {
      return minAtoms > 0;
    }
  }

  // Open offers of the pair and side that are neither expired nor our own,
  // best price first for whichever direction the user is trading, larger
  // offers first at an equal price.
  public static List<Row> collectOffers(JSONArray rows, String ownChain, String payCoin,
      String wanted, String ownMaker, long nowSeconds, int xmzDecimals) {
    List<Row> offers = new ArrayList<>();
    long xmzUnit = "XMR".equals(payCoin) ? 1_000_000_000_000L : 100_000_000_000L;
    String pair = ownChain + ("XMR".equals(payCoin) ? "/XMR" : "/XMZ");
    String side = wanted.equals("buy") ? "sell-xmz" : "buy-xmz";
    // A null maker filters nothing out as our own.
    String me = ownMaker == null ? "" : ownMaker.toLowerCase();
    for (int i = 0; rows != null && i < rows.length(); i++) {
      JSONObject r = rows.optJSONObject(i);
      if (r == null || !pair.equals(r.optString("pair").replace(" ", ""))) continue;
      if (!side.equals(r.optString("side"))) continue;
      // A nowSeconds of zero or less turns off the expiry check. Otherwise a missing expiresAt
      // reads as 0, so the offer is dropped.
      if (nowSeconds > 0 && r.optLong("expiresAt") <= nowSeconds) continue;
      if (!me.isEmpty() && me.equals(r.optString("maker").toLowerCase())) continue;
      long xmz;
      BigInteger wei;
      try {
        xmz = Long.parseLong(r.optString("xmzAtoms"));
        wei = new BigInteger(r.optString("valueWei"));
      } catch (Exception e) {
        continue;
      }
      if (xmz <= 0 || wei.signum() <= 0) continue;
      long minimum = 0;
      try {
        if (r.has("minXmzAtoms")) minimum = Long.parseLong(r.optString("minXmzAtoms"));
      } catch (Exception e) {
        // A malformed minimum drops the whole offer, rather than treating it as whole-only.
        continue;
      }
      // A minimum at or above the size leaves the offer whole-only.
      if (minimum >= xmz) minimum = 0;
      // For example, if wei moved left by xmzDecimals is 5 and xmz equals xmzUnit, the price is
      // 5.0.
      double price =
          new BigDecimal(wei).movePointLeft(xmzDecimals).doubleValue() / ((double) xmz / xmzUnit);
      offers.add(new Row(r.optString("id"), xmz, minimum, wei, price, r.optString("maker")));
    }
    boolean buying = wanted.equals("buy");
    Collections.sort(offers, (a, b) -> {
      // When buying, the lowest price comes first. When selling, the highest comes first.
      int byPrice = Double.compare(buying ? a.price : b.price, buying ? b.price : a.price);
      return byPrice != 0 ? byPrice : Long.compare(b.atoms, a.atoms);
    });
    return offers;
  }

  // Fill an amount in xmz atoms, best price first, skipping what cannot be
  // cut; whatever the books cannot carry stays as an unfilled remainder.
  public static Plan planByAtoms(List<Row> offers, long orderAtoms) {
    Plan plan = new Plan();
    long left = orderAtoms;
    for (Row row : offers) {
      if (left <= 0) break;
      long take = Math.min(left, row.atoms);
      if (!row.canFill(take)) {
        // Cut to the largest part that still leaves the minimum behind,
        // when the order is only too big for it rather than too small.
        if (!row.hasMinimum() || take >= row.atoms || row.atoms - take >= row.minAtoms) continue;
        take = row.atoms - row.minAtoms;
        if (!row.canFill(take)) continue;
      }
      BigInteger wei = row.weiFor(take);
      plan.legs.add(new Leg(row, take, wei));
      plan.totalWei = plan.totalWei.add(wei);
      plan.totalAtoms += take;
      left -= take;
    }
    // A leftover of any size marks the plan unfilled.
    plan.unfilled = left > 0;
    return plan;
  }

  // Fill an amount of pay-coin wei instead: offers whose whole price fits are
  // taken whole, others are cut where their minimum allows. The planned cost
  // never exceeds the budget.
  public static Plan planByWei(List<Row> offers, BigInteger budget) {
    Plan plan = new Plan();
    if (budget == null || budget.signum() <= 0) return plan;
    BigInteger left = budget;
    for (Row row : offers) {
      if (left.signum() <= 0) break;
      long take;
      if (row.wei.compareTo(left) <= 0) {
        take = row.atoms;
      } else if (row.hasMinimum()) {
        // Rounds down to the atoms the remaining budget buys at this offer's rate.
        take = left.multiply(BigInteger.valueOf(row.atoms)).divide(row.wei).longValue();
        // Raising the leftover to the minimum can push take to zero or below, which canFill then
        // rejects.
        if (row.atoms - take < row.minAtoms) take = row.atoms - row.minAtoms;
        if (!row.canFill(take)) continue;
      } else {
        continue;
      }
      // Cost rounds up here, while weiFor rounds down. For example, wei 1000, atoms 3 and take 1
      // give (1000 + 2) / 3 = 334. This keeps a partial leg from being priced below its share.
      BigInteger wei =
          take == row.atoms
              ? row.wei
              : row.wei
                  .multiply(BigInteger.valueOf(take))
                  .add(BigInteger.valueOf(row.atoms - 1))
                  .divide(BigInteger.valueOf(row.atoms));
      // A cut up to a leg's minimum can still price above the budget.
      if (wei.compareTo(left) > 0) continue;
      plan.legs.add(new Leg(row, take, wei));
      plan.totalWei = plan.totalWei.add(wei);
      plan.totalAtoms += take;
      left = left.subtract(wei);
    }
    // unfilled is never set here, so a budget that buys nothing returns an empty plan with
    // unfilled false.
    return plan;
  }

  // The amount plus 1%, at least a fixed minimum.
  public static long addFee(long atoms) {
    // For example, 10^11 atoms gives a fee of 10^9. Below 5 * 10^10 atoms, the floor of 500000000
    // applies.
    return atoms + Math.max(atoms / 100L, 500000000L);
  }

  public static long addFeeFor(long atoms, int xmzDecimals) {
    // The floor grows with the decimals. For example, 12 decimals give a floor of 1.2 * 10^12.
    return atoms + Math.max(atoms / 100L, xmzDecimals * 100000000000L);
  }

  public static long totalFee(Plan plan) {
    long total = 0;
    // Each leg pays its own floor, so several small legs cost more than one leg of the same total.
    for (Leg leg : plan.legs) total += addFee(leg.atoms);
    return total;
  }

  // Per role and stage: {step reached, on the refund path, finished}.
  public static int[] stepFlags(String role, String stage) {
    boolean owner = "owner".equals(role);
    // A null or unknown stage yields all zeros.
    switch (stage == null ? "" : stage) {
      case "Start":
        // At Start, only the owner counts step 1 as reached.
        return new int[] {owner ? 1 : 0, 0, 0};
      case "WaitingForEvmLock":
      case "LockSent":
        return new int[] {1, 0, 0};
      case "Locked":
        return new int[] {2, 0, 0};
      case "ClaimSent":
      case "Ready":
        return new int[] {3, 0, 0};
      case "WaitingForRefund":
        return new int[] {3, 1, 0};
      case "RefundSent":
        return new int[] {2, 1, 0};
      case "Done(Refunded)":
        return new int[] {owner ? 2 : 3, 1, 1};
      case "Done(Swapped)":
        return new int[] {4, 0, 1};
      case "Done(Aborted)":
        return new int[] {1, 1, 1};
      case "SweepingBack":
        return new int[] {3, 1, 0};
      case "XmzLocked":
        return new int[] {2, 0, 0};
      case "XmzLockSent":
        return new int[] {2, 0, 0};
      case "Sweeping":
        return new int[] {3, 0, 0};
      case "ReadySent":
        return new int[] {3, 0, 0};
      default:
        return new int[] {0, 0, 0};
    }
  }
}
