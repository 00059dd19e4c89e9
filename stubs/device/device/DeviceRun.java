/*
 * The device stand-in's entry point: starts the game server stand-in, which prints the requests it
 * gets, runs the app from its launcher activity on a phone-sized screen and reads typed commands,
 * one a line, from the file named by -Ddevice.commands (none: just the start). Run by stubs/start;
 * plain `mvn test` skips it (its name does not end in Test).
 */
package device;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import gameserver.GameServer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-port-xxhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DeviceRun {

    @Test
    public void run() throws Exception {
        // in this process, so that its lines and the phone's come in the order they happen
        GameServer server = GameServer.start(18765, Paths.get("stubs/server/server-data.properties"));
        server.printRequests();
        try {
            run(new Phone());
        } finally {
            server.stop();
        }
    }

    private void run(Phone phone) throws Exception {
        System.out.println("> (start)");
        phone.start();
        System.out.println(phone.report());
        String commands = System.getProperty("device.commands", "");
        if (commands.isEmpty()) {
            return;
        }
        for (String line : Files.readAllLines(Paths.get(commands), StandardCharsets.UTF_8)) {
            if (line.trim().isEmpty() || line.trim().startsWith("#")) {
                continue;
            }
            System.out.println("> " + line.trim());
            String result;
            try {
                result = phone.command(line) ? phone.report() : "  unknown command\n";
            } catch (RuntimeException e) {
                result = "  failed: " + e.getMessage() + "\n" + phone.report();
            }
            System.out.println(result);
        }
    }
}
