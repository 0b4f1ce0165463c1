package org.fenravik.app.dex;

import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

// One wallet RPC process for one data directory, listening only on 127.0.0.1.
final class DexWalletRpc {
    public final File dataDir;
    public final int port;
    public final String name;
    public Process process;

    public DexWalletRpc(File dataDir, int port, String name) {
        this.dataDir = dataDir;
        this.port = port;
        this.name = name;
    }

    public static int findFreePort() {
        try (ServerSocket socket = new ServerSocket(0, 1,
                InetAddress.getByName("127.0.0.1"))) {
            return socket.getLocalPort();
        } catch (Exception exception) {
            return 0;
        }
    }

    // Returns the saved port if it is valid; otherwise saves and returns the
    // given one.
    public static int readOrSavePort(File portFile, int ephemeralPort) {
        byte[] saved = DexFiles.readBytes(portFile, 16);
        if (saved != null) {
            try {
                int port = Integer.parseInt(new String(saved).trim());
                if (port > 1024 && port < 65536) return port;
            } catch (NumberFormatException ignored) {
            }
        }
        if (ephemeralPort > 0) DexFiles.writeText(portFile, String.valueOf(ephemeralPort));
        return ephemeralPort;
    }

    public static int pidOf(Process process) {
        Matcher matcher = Pattern.compile("pid=([0-9]+)").matcher(String.valueOf(process));
        return matcher.find() ? Integer.parseInt(matcher.group(1)) : 0;
    }

    // Stops a service left over from an earlier run: the saved pid is killed
    // only when its cmdline names this binary and wallet directory.
    public static void killStaleProcess(File pidFile, File binaryFile,
                                        File walletDirectory) {
        byte[] saved = DexFiles.readBytes(pidFile, 16);
        if (saved == null) return;
        try {
            int pid = Integer.parseInt(new String(saved).trim());
            byte[] cmdline = DexFiles.readHead(new File("/proc/" + pid + "/cmdline"));
            if (pid <= 1 || cmdline == null) return;
            String command = new String(cmdline, "UTF-8").replace('\u0000', '\n');
            if (command.contains(binaryFile.getName())
                    && command.contains(new File(walletDirectory, "wallets").getPath())) {
                android.os.Process.sendSignal(pid, 15);
                for (int i = 0; i < 50; i++) {
                    if (!new File("/proc/" + pid).exists()) break;
                    Thread.sleep(100);
                }
                if (new File("/proc/" + pid).exists()) android.os.Process.killProcess(pid);
            }
        } catch (Exception ignored) {
        } finally {
            pidFile.delete();
        }
    }

    public File pidFile() {
        return new File(dataDir.getParentFile(), dataDir.getName() + ".pid");
    }

    public File loginFile() {
        return new File(dataDir, name + "." + port + ".login");
    }

    public synchronized boolean isRunning() {
        if (process == null) return false;
        try {
            process.exitValue();
            return false;
        } catch (IllegalThreadStateException stillRunning) {
            return true;
        }
    }

    public boolean isReachable() {
        if (!loginFile().isFile()) return false;    // no login file yet
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(
                    InetAddress.getByName("127.0.0.1"), port), 300);
            return true;
        } catch (Exception exception) {
            return false;
        }
    }

    public synchronized boolean startWallet(File binaryFile, String daemonAddress, String extraArgs) {
        if (process != null || port <= 0 || !DexConfig.isHostPort(daemonAddress)) return false;
        File walletDirectory = new File(dataDir, "wallets");
        if (!DexFiles.prepareDir(dataDir) || !DexFiles.prepareDir(walletDirectory)) return false;
        killStaleProcess(pidFile(), binaryFile, dataDir);
        // Remove login files left from earlier runs.
        File[] leftovers = dataDir.listFiles((dir, file) ->
                (file.startsWith("fenravik-wallet-rpc.")
                        || file.startsWith("monero-wallet-rpc."))
                        && file.endsWith(".login"));
        if (leftovers != null) for (File leftover : leftovers) leftover.delete();
        if (!isPortFree(port)) return false;    // the port is taken by another process
        List<String> args = new ArrayList<>();
        args.add(binaryFile.getAbsolutePath());
        if (!extraArgs.isEmpty()) args.add(extraArgs);
        args.add("--wallet-dir");
        args.add(walletDirectory.getPath());
        args.add("--daemon-address");
        args.add(daemonAddress);
        args.add("--rpc-bind-ip");
        args.add("127.0.0.1");
        args.add("--rpc-bind-port");
        args.add(String.valueOf(port));
        args.add("--non-interactive");
        args.add("--max-concurrency");
        args.add("2");
        args.add("--log-file");
        args.add(new File(dataDir, "rpc.log").getPath());
        args.add("--max-log-file-size");
        args.add("1048576");
        args.add("--max-log-files");
        args.add("2");
        try {
            ProcessBuilder builder = new ProcessBuilder(args);
            builder.directory(dataDir);
            builder.environment().clear();
            builder.environment().put("LANG", "C");
            builder.environment().put("HOME", dataDir.getPath());
            builder.redirectErrorStream(true);
            process = builder.start();
            process.getOutputStream().close();
            Process running = process;
            Thread drain = new Thread(() -> {
                try (InputStream stream = running.getInputStream()) {
                    byte[] buffer = new byte[1024];
                    while (stream.read(buffer) >= 0) {
                    }
                } catch (Exception ignored) {
                }
            });
            drain.setDaemon(true);
            drain.start();
            int pid = pidOf(process);
            if (pid > 0) DexFiles.writeText(pidFile(), String.valueOf(pid));
            return true;
        } catch (Exception exception) {
            process = null;
            return false;
        }
    }

    // Waits up to ten seconds for the process to exit after the stop signal.
    public final void stopProcess(int pid, Process running) {
        try {
            if (pid > 0) android.os.Process.sendSignal(pid, 15);
            else running.destroy();
            for (int i = 0; i < 100; i++) {
                try {
                    running.exitValue();
                    break;
                } catch (IllegalThreadStateException stillWaiting) {
                    Thread.sleep(100);
                }
            }
        } catch (Exception ignored) {
        }
        running.destroy();
        loginFile().delete();
        pidFile().delete();
    }

    // The stop waits for the process, so it runs on its own thread.
    public synchronized void stopAsync() {
        Process running = process;
        process = null;
        if (running == null) return;
        int pid = pidOf(running);
        new Thread(() -> stopProcess(pid, running)).start();
    }

    public static boolean isPortFree(int port) {
        try {
            new ServerSocket(port, 1, InetAddress.getByName("127.0.0.1")).close();
            return true;
        } catch (Exception taken) {
            return false;
        }
    }
}
