/*
 * Stand-in for the app's server (stubs/), which cannot be had here. One process serves HTTPS and
 * the WebSocket on port 443 for every .example host the app names, at the address that the hosts
 * file (stubs/hosts) gives api.example. Its state lives in memory, seeded from stubs/seed.json.
 * Usage: Server <seed.json> <keystore.p12> <hosts file>
 */
package stub;

import io.javalin.Javalin;

import java.io.File;
import java.nio.file.Files;

import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.util.ssl.SslContextFactory;

public final class Server {
    private Server() {}

    /** The address the hosts file maps api.example to. */
    static String address(File hosts) throws Exception {
        for (String line : Files.readAllLines(hosts.toPath())) {
            String[] p = line.trim().split("\\s+");
            if (p.length >= 2 && p[1].equals("api.example")) return p[0];
        }
        return "127.0.0.1";
    }

    public static void main(String[] args) throws Exception {
        Db.load(new File(args[0]));
        String store = args[1];
        String ip = address(new File(args[2]));
        Javalin app = Javalin.create(cfg -> {
            cfg.showJavalinBanner = false;
            cfg.jetty.addConnector((server, http) -> {
                SslContextFactory.Server ssl = new SslContextFactory.Server();
                ssl.setKeyStorePath(store);
                ssl.setKeyStorePassword("changeit");
                ssl.setKeyStoreType("PKCS12");
                ServerConnector c = new ServerConnector(server, ssl);
                c.setHost(ip);
                c.setPort(443);
                return c;
            });
        });
        Core.register(app);
        SocialApi.register(app);
        Rooms.register(app);
        Games.register();
        Solo.register(app);
        Shop.register(app);
        AdminApi.register(app);
        WebAuth.register(app);
        app.start();
    }
}
