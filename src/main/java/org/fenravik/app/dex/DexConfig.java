/*
 * Holds the network-dependent settings for the exchange: chain ids, coin symbols and decimals, RPC
 * endpoints, address and URL patterns, and Monero and XMZ wallet settings. Most answers depend on
 * isMainnet, which reads a build constant, so mainnet and test builds return different chain
 * lists, nodes and heights. Token markets get chain ids of their own: tokenChainId derives them
 * from a base chain and baseChainId maps them back. The other chain helpers sort ids through
 * isSolanaUsdtChain and isBscUsdtChain. Overrides reads developer settings from a file on test
 * networks and falls back to the built-in values otherwise.
 */
package org.fenravik.app.dex;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

final class DexConfig {
    public static final String[] relayControlUrls = {"https://relay1.swapnode.example/v1/control/",
            "https://relay2.swapnode.example/v1/control/"};

    // host:port of the trading node relay for the current network
    public static String relayHostPort() {
        return isTestnet() ? "10.0.2.2:16175" : "node.swapnode.example:6175";
    }

    /**
     * Anchored with \A and \z, so the whole string must match: 0x, then exactly 40 hex digits of
     * either case.
     */
    public static final Pattern ethAddressPattern = Pattern.compile("\\A0x[0-9a-fA-F]{40}\\z");
    public static final Pattern solanaAddressPattern = Pattern.compile("\\A[1-9A-HJ-NP-Za-km-z]{32,44}\\z");
    /**
     * isTransactionId also uses this pattern for EVM transaction hashes; only lowercase hex is
     * accepted, so an uppercase hash does not match.
     */
    public static final Pattern ethKeyPattern = Pattern.compile("\\A0x[0-9a-f]{64}\\z");
    public static final Pattern base58KeyPattern = Pattern.compile("\\A[1-9A-HJ-NP-Za-km-z]{64,88}\\z");
    /**
     * The host may use letters, digits, dots and hyphens; the port is any one to five digits.
     */
    public static final Pattern hostPortPattern = Pattern.compile("\\A[A-Za-z0-9.-]{1,253}:[0-9]{1,5}\\z");
    public static final Pattern urlPattern = Pattern.compile("\\A(https://[A-Za-z0-9.-]+(:[0-9]{1,5})?(/[A-Za-z0-9._~/-]*)?|http://127\\.0\\.0\\.1:[0-9]{1,5})\\z");
    // same as urlPattern but also accepts localhost as well as 127.0.0.1
    public static final Pattern localUrlPattern = Pattern.compile("\\A(https://[A-Za-z0-9.-]+(:[0-9]{1,5})?(/[A-Za-z0-9._~/-]*)?|http://(127\\.0\\.0\\.1|localhost):[0-9]{1,5})\\z");
    /**
     * 95 characters in all: a leading 4 or 8, then 94 base58 characters.
     */
    public static final Pattern xmrMainnetAddressPattern = Pattern.compile("\\A[48][1-9A-HJ-NP-Za-km-z]{94}\\z");
    /**
     * Same length, but with a leading 5 or 7; isXmrAddress picks between the two patterns by
     * network.
     */
    public static final Pattern xmrStagenetAddressPattern = Pattern.compile("\\A[57][1-9A-HJ-NP-Za-km-z]{94}\\z");

    public static Pattern getHostPortPattern() {
        return hostPortPattern;
    }

    public static Pattern getLocalUrlPattern() {
        return localUrlPattern;
    }

    public static Pattern getUrlPattern() {
        return urlPattern;
    }

    /**
     * Solana ids, including their token markets, need a base58 address; every other id, including
     * unknown ones, is checked as a 0x address.
     */
    public static boolean isValidAddress(long chainId, String address) {
        return isSolanaChain(chainId) ? isSolanaAddress(address) : isEthAddress(address);
    }

    // an EVM transaction hash or a Solana transaction signature
    public static boolean isTransactionId(String value) {
        // Accepts 0x plus 64 lowercase hex digits, or 64 to 88 base58 characters; null gives
        // false.
        return value != null && (ethKeyPattern.matcher(value).matches() || base58KeyPattern.matcher(value).matches());
    }

    public static boolean isSolanaUsdtChain(long chainId) {
        return chainId == 501000201L || chainId == 501000202L || chainId == 501000203L;
    }

    public static boolean isBscUsdtChain(long chainId) {
        return chainId == 100000056L || chainId == 100000097L;
    }

    /**
     * On mainnet only the mainnet pattern is tried, and elsewhere only the stagenet one, so a
     * valid address of the other network is rejected.
     */
    public static boolean isXmrAddress(String address) {
        return address != null
                && (isMainnet() ? xmrMainnetAddressPattern : xmrStagenetAddressPattern).matcher(address).matches();
    }

    public static long[] listedChainIds() {
        if (isMainnet()) {
            return new long[]{56L, 100000056L, 501000101L, 501000201L};
        }
        return new long[]{11155111L, 97L, 501000102L};
    }

    public static String xmrNetworkFlag() {
        return isMainnet() ? "" : "--stagenet";
    }

    public static String xmrPairLabel(long chainId) {
        return coinSymbol(chainId) + "/XMR";
    }

    public static long xmrRestoreHeight() {
        return isMainnet() ? 3817000L : 2261000L;
    }

    // public Monero nodes, only offered on mainnet
    public static List publicXmrNodes() {
        List result = new ArrayList<>();
        // On test networks this returns an empty list; otherwise each call builds a new list of
        // five nodes.
        if (!isMainnet()) {
            return result;
        }
        result.add("https://node.monerodevs.org:18089");
        result.add("https://monero.stackwallet.com:18081");
        result.add("https://xmr.cryptostorm.is:18081");
        result.add("https://xmr-node.milevex.com:18081");
        result.add("https://xmr.unshakled.net:443");
        return result;
    }

    public static long xmzRestoreHeight() {
        return isMainnet() ? 41000L : 0L;
    }

    /**
     * isSupportedChain, and through it networkKey, depend on this set; each call builds a new
     * array.
     */
    public static long[] supportedChainIds() {
        if (isMainnet()) {
            return new long[]{1L, 56L, 501000101L, 501000201L, 100000056L};
        }
        return new long[]{11155111L, 97L, 501000102L};
    }

    /**
     * The checks run in order, so the USDT ids are caught before isSolanaChain, which also counts
     * them. After that, 56 and 97 give BNB, and any other id, including unknown ones, gives ETH.
     * For example, 501000201 gives USDT and 100000097 gives USDT-BSC.
     */
    public static String coinSymbol(long chainId) {
        if (isSolanaUsdtChain(chainId)) {
            return "USDT";
        }
        if (isBscUsdtChain(chainId)) {
            return "USDT-BSC";
        }
        if (isSolanaChain(chainId)) {
            return "SOL";
        }
        if (chainId != 56L && chainId != 97L) {
            return "ETH";
        }
        return "BNB";
    }

    public static String networkKey(long chainId) {
        // An id that is not supported on the current network gives an empty key; for example, 1 on
        // a test build gives an empty key.
        if (!isSupportedChain(chainId)) {
            return "";
        }
        if (chainId == 56L) {
            return "bnb-mainnet";
        }
        if (chainId == 1L) {
            return "eth-mainnet";
        }
        if (chainId == 501000101L) {
            return "sol-mainnet";
        }
        if (chainId == 501000201L) {
            return "sol-usdt-v2-mainnet";
        }
        if (chainId == 100000056L) {
            return "bnb-usdt-v2-mainnet";
        }
        // Any other supported id ends here; on a test network that is each of 11155111, 97 and
        // 501000102.
        return "evm-regtest";
    }

    public static boolean isHostPort(String value) {
        return value != null && hostPortPattern.matcher(value).matches();
    }

    /**
     * Solana USDT markets use 6 decimals and other Solana ids use 9; everything else, including
     * BNB Smart Chain USDT markets, uses 18.
     */
    public static int coinDecimals(long chainId) {
        if (isSolanaUsdtChain(chainId)) {
            return 6;
        }
        if (isSolanaChain(chainId)) {
            return 9;
        }
        return 18;
    }

    /**
     * Token markets share their base chain's endpoint, so 100000056 gets the BNB Smart Chain URL
     * and 100000097 its testnet one.
     * Every unlisted id, including 501000102 and unknown ones, ends at the Solana devnet URL.
     */
    public static String rpcUrlFor(long chainId) {
        if (chainId == 1L) {
            return "https://ethereum-rpc.publicnode.com";
        }
        if (chainId == 56L || chainId == 100000056L) {
            return "https://bsc-rpc.publicnode.com";
        }
        if (chainId == 501000101L || chainId == 501000201L) {
            return "https://solana-rpc.publicnode.com";
        }
        if (chainId == 11155111L) {
            return "https://ethereum-sepolia-rpc.publicnode.com";
        }
        if (chainId == 97L || chainId == 100000097L) {
            return "https://bsc-testnet-rpc.publicnode.com";
        }
        return "https://api.devnet.solana.com";
    }

    public static String xmrDaemonAddress() {
        return isMainnet() ? "203.0.113.31:18089" : "203.0.113.31:38089";
    }

    public static boolean isEthAddress(String address) {
        return address != null && ethAddressPattern.matcher(address).matches();
    }

    // maps a token market's chain id back to the chain it runs on
    public static long baseChainId(long chainId) {
        // Undoes tokenChainId for the USDT ids: 501000201 minus 100 gives 501000101, and 100000056
        // minus 100000000 gives 56. An id of neither kind comes back unchanged.
        long offset;
        if (isSolanaUsdtChain(chainId)) {
            offset = 100L;
        } else {
            if (!isBscUsdtChain(chainId)) {
                return chainId;
            }
            offset = 100000000L;
        }
        return chainId - offset;
    }

    public static boolean isTestnet() {
        return !isMainnet();
    }

    public static boolean isMainnet() {
        // Because equals is called on the literal, any value of DEX_NET other than mainnet, null
        // included, counts as a test network.
        return "mainnet".equals(org.fenravik.app.BuildConfig.DEX_NET);
    }

    // a non-zero token contract moves the market to its own chain id:
    // Solana ids gain 100, BNB Smart Chain ids gain 100000000
    public static long tokenChainId(long chainId, String contract) {
        // A null contract, or one made only of zeros with or without 0x, leaves the id unchanged.
        if (contract != null && !contract.matches("\\A(0x)?0*\\z")) {
            long offset;
            // Only the three plain Solana ids and 56 and 97 move. For example, 56 with a token
            // contract becomes 100000056 and 501000101 becomes 501000201, while 1 and 11155111
            // stay as they are.
            if (chainId != 501000101L && chainId != 501000102L && chainId != 501000103L) {
                if (chainId != 56L && chainId != 97L) {
                    return chainId;
                }
                offset = 100000000L;
            } else {
                offset = 100L;
            }
            return chainId + offset;
        }
        return chainId;
    }

    public static String xmzNetworkFlag() {
        return isMainnet() ? "" : "--testnet";
    }

    public static String networkName() {
        return isMainnet() ? "mainnet" : "testnet";
    }

    public static String chainName(long chainId) {
        if (chainId == 1L) {
            return "Ethereum Mainnet";
        }
        if (chainId == 56L) {
            return "BNB Smart Chain";
        }
        if (chainId == 11155111L) {
            return "Sepolia (test network)";
        }
        if (chainId == 97L) {
            return "BNB Smart Chain Testnet";
        }
        if (chainId == 501000101L) {
            return "Solana";
        }
        if (chainId == 501000201L) {
            return "Solana (USDT)";
        }
        if (chainId == 100000056L) {
            return "BNB Smart Chain (USDT)";
        }
        if (chainId == 501000102L) {
            return "Solana Devnet (test network)";
        }
        // Any other id gets a generic label with its number; for example, 100000097 gives "chain
        // 100000097".
        return "chain " + chainId;
    }

    public static String[] siteOrigins() {
        return new String[]{"https://swapnode.example", "https://www.swapnode.example"};
    }

    public static String xmzPairLabel(long chainId) {
        return coinSymbol(chainId) + "/XMZ";
    }

    public static boolean isSolanaChain(long chainId) {
        // Counts the three plain Solana ids and every Solana USDT market.
        return chainId == 501000101L || chainId == 501000102L || chainId == 501000103L || isSolanaUsdtChain(chainId);
    }

    public static boolean isSolanaAddress(String address) {
        return address != null && solanaAddressPattern.matcher(address).matches();
    }

    public static boolean isUsdtChain(long chainId) {
        return isSolanaUsdtChain(chainId) || isBscUsdtChain(chainId);
    }

    public static boolean isSupportedChain(long chainId) {
        // A linear scan of the current network's supported list; on a test build, 1 and 56 are not
        // supported.
        long[] chainIds = supportedChainIds();
        for (long candidate : chainIds) {
            if (candidate == chainId) {
                return true;
            }
        }
        return false;
    }

    // developer overrides, read from overrides.json on test networks only
    public static final class Overrides {
        /**
         * Each list holds at most 8 entries, and only strings that match the local URL pattern, so
         * plain http to localhost is accepted here.
         */
        public final List relays = new ArrayList();
        public final List xmrWitnesses = new ArrayList();
        /**
         * Each string stays empty when no valid override is found, which is always the case on
         * mainnet.
         */
        public final String xmrDaemon;
        public final JSONObject rpcOverrides;
        public final String daemon;
        public final String localContract;

        public Overrides(File root) {
            JSONObject document = null;
            // On mainnet the file is never read, so every field keeps its default: empty lists,
            // empty strings and an empty rpc object.
            if (DexConfig.isTestnet()) {
                // Passes DexFiles a limit of 16384 bytes; a null result leaves the document null.
                byte[] data = DexFiles.readBytes(new File(root, "overrides.json"), 16384);
                if (data != null) {
                    try {
                        // Any parse or decoding failure is caught and treated like an absent file.
                        document = new JSONObject(new String(data, "UTF-8"));
                    } catch (Exception ex) {
                        document = null;
                    }
                }
            }
            JSONObject rpcValues = new JSONObject();
            String nodeDaemon = "";
            String contract = "";
            String xmr = "";
            if (document != null) {
                JSONArray values = document.optJSONArray("relays");
                // The cap counts accepted entries, not array positions, so invalid entries are
                // skipped and later valid ones can still fill the 8 slots.
                for (int i = 0; values != null && i < values.length() && relays.size() < 8; i++) {
                    String entry = values.optString(i);
                    if (DexConfig.getLocalUrlPattern().matcher(entry).matches()) relays.add(entry);
                }
                // The rpc object is taken whole; its values are checked only later, per chain id,
                // in getRpcUrl.
                if (document.optJSONObject("rpc") != null) rpcValues = document.optJSONObject("rpc");
                // optString gives a string even for a missing key, so the pattern can be applied
                // directly; anything that is not host:port leaves daemon empty.
                if (DexConfig.getHostPortPattern().matcher(document.optString("daemon")).matches()) {
                    nodeDaemon = document.optString("daemon");
                }
                if (DexConfig.isEthAddress(document.optString("localContract"))) {
                    contract = document.optString("localContract");
                }
                if (DexConfig.getHostPortPattern().matcher(document.optString("xmrDaemon")).matches()) {
                    xmr = document.optString("xmrDaemon");
                }
                values = document.optJSONArray("xmrWitnesses");
                for (int i = 0; values != null && i < values.length() && xmrWitnesses.size() < 8; i++) {
                    String entry = values.optString(i);
                    if (DexConfig.getLocalUrlPattern().matcher(entry).matches()) {
                        xmrWitnesses.add(entry);
                    }
                }
            }
            // The final fields are assigned once, after parsing, so each holds either a checked
            // value or its default.
            rpcOverrides = rpcValues;
            daemon = nodeDaemon;
            localContract = contract;
            xmrDaemon = xmr;
        }

        public List getRelays() {
            // Returns the override list itself when any relay was configured; otherwise it returns
            // a new list of the two built-in relays.
            if (!relays.isEmpty()) return relays;
            List result = new ArrayList();
            result.add("https://relay1.swapnode.example");
            result.add("https://relay2.swapnode.example");
            return result;
        }

        public String getRpcUrl(long chainId) {
            // The key is the decimal chain id, for example "97". A missing value, or one that
            // fails urlPattern (which rejects localhost), falls back to rpcUrlFor.
            String value = rpcOverrides.optString(String.valueOf(chainId));
            return DexConfig.getUrlPattern().matcher(value).matches() ? value : DexConfig.rpcUrlFor(chainId);
        }
    }
}
