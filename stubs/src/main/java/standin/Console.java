/*
 * Stand-in for a Spigot 1.21.1 server's console, not the real thing: reads lines from standard
 * input, acts each out on a StandInServer in the folder given as the first argument ("run" by
 * default), runs a tick after each, and prints what players see. End of input or "stop" stops the
 * server. The lines are listed in the README.
 */
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

public final class Console {
    private Console() {}

    public static void main(String[] args) throws IOException {
        StandInServer server = new StandInServer(new File(args.length > 0 ? args[0] : "run"), true);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            if (line.isBlank() || line.startsWith("#")) continue;
            System.out.println("> " + line);
            if (line.trim().equals("stop")) break;
            server.run(line);
        }
        server.stop();
    }
}
