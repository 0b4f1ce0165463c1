// Writes the stand-in programs the app runs from nativeLibraryDir: each is a small shell script
// that runs its stand-in class (HelperStandIn, WalletRpcStandIn) on this build's class path.
package org.fenravik.app.stubs;

import java.io.File;
import java.nio.file.Files;

public final class Programs {
    /** Writes libmonzero_dex_helper.so, libmonzero_wallet_rpc.so and libmonero_wallet_rpc.so into dir. */
    public static File write(File dir) throws Exception {
        File root = new File("").getAbsoluteFile();
        String classPath = new File(root, "target/test-classes") + File.pathSeparator + new File(root, "target/classes")
                + File.pathSeparator + Files.readString(new File(root, "target/classpath.txt").toPath()).trim();
        String java = new File(System.getProperty("java.home"), "bin/java").getPath();
        dir.mkdirs();
        script(new File(dir, "libmonzero_dex_helper.so"), java, classPath, "", "org.fenravik.app.dex.HelperStandIn");
        script(new File(dir, "libmonzero_wallet_rpc.so"), java, classPath, "-Dwallet.name=fenravik",
                WalletRpcStandIn.class.getName());
        script(new File(dir, "libmonero_wallet_rpc.so"), java, classPath, "-Dwallet.name=monero",
                WalletRpcStandIn.class.getName());
        return dir;
    }

    private static void script(File file, String java, String classPath, String property, String main) throws Exception {
        // Each .so written here is a shell script, not a shared library as Android ships them, so
        // it runs only where /bin/sh and this JVM are present.
        Files.writeString(file.toPath(), "#!/bin/sh\nexec '" + java + "' -Xshare:auto -XX:TieredStopAtLevel=1 "
                + property + " -cp '" + classPath + "' " + main + " \"$@\"\n");
        file.setExecutable(true);
    }
}
