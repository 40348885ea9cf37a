/*
 * Test-only stand-in KDC built on Apache Kerby's SimpleKdcServer.
 * Not part of the library: it only serves the tests, on loopback.
 */
package kdc;

import java.io.File;
import java.io.IOException;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.apache.kerby.kerberos.kerb.server.KdcConfig;
import org.apache.kerby.kerberos.kerb.server.KdcConfigKey;
import org.apache.kerby.kerberos.kerb.server.SimpleKdcServer;

public final class StandInKdc {
    public static final String REALM = "EXAMPLE.COM";
    public static final String CLIENT = "alice@EXAMPLE.COM";
    public static final String SERVICE = "service/localhost@EXAMPLE.COM";

    private static StandInKdc instance;

    private final File keytab;
    private final int udpPort;
    private final int tcpPort;
    private File krb5Conf;

    private StandInKdc(File keytab, int udpPort, int tcpPort) {
        this.keytab = keytab;
        this.udpPort = udpPort;
        this.tcpPort = tcpPort;
    }

    public static synchronized StandInKdc start() throws Exception {
        if (instance != null) {
            return instance;
        }
        int tcp;
        int udp;
        do {
            try (ServerSocket s = new ServerSocket(0); DatagramSocket d = new DatagramSocket(0)) {
                tcp = s.getLocalPort();
                udp = d.getLocalPort();
            }
        } while (tcp == udp);

        File workDir = Files.createTempDirectory("standin-kdc").toFile();
        SimpleKdcServer kdc = new SimpleKdcServer();
        KdcConfig config = kdc.getKdcConfig();
        config.setString(KdcConfigKey.ENCRYPTION_TYPES, "des3-cbc-sha1");
        config.setBoolean(KdcConfigKey.PREAUTH_REQUIRED, false);
        kdc.setWorkDir(workDir);
        kdc.setKdcRealm(REALM);
        kdc.setKdcHost("localhost");
        kdc.setAllowTcp(true);
        kdc.setAllowUdp(true);
        kdc.setKdcTcpPort(tcp);
        kdc.setKdcUdpPort(udp);
        kdc.init();
        kdc.createPrincipal(CLIENT, "alice-password");
        kdc.createPrincipal(SERVICE, "service-password");
        File keytab = new File(workDir, "standin.keytab");
        kdc.getKadmin().exportKeytab(keytab, List.of(CLIENT, SERVICE));
        kdc.start();

        StandInKdc standIn = new StandInKdc(keytab, udp, tcp);
        standIn.krb5Conf = standIn.writeKrb5Conf(new File(workDir, "krb5-standin.conf"), udp);
        System.setProperty("java.security.krb5.conf", standIn.krb5Conf.getAbsolutePath());
        instance = standIn;
        return instance;
    }

    public File krb5Conf() {
        return krb5Conf;
    }

    public File keytab() {
        return keytab;
    }

    public int udpPort() {
        return udpPort;
    }

    public int tcpPort() {
        return tcpPort;
    }

    public File writeKrb5Conf(File file, int kdcPort) throws IOException {
        String text = "[libdefaults]\n"
                + " default_realm = " + REALM + "\n"
                + " default_keytab_name = " + keytab.getAbsolutePath() + "\n"
                + " allow_weak_crypto = true\n"
                + "[realms]\n"
                + " " + REALM + " = {\n"
                + "  kdc = localhost:" + kdcPort + "\n"
                + " }\n";
        Files.write(file.toPath(), text.getBytes(StandardCharsets.US_ASCII));
        return file;
    }
}
