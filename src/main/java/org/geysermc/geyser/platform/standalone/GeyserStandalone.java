package org.geysermc.geyser.platform.standalone;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Path;
import java.util.Arrays;

import org.geysermc.geyser.GeyserImpl;
import org.geysermc.geyser.network.bedrock.nethernet.NetherNetCommand;

/**
 * The start: runs the program on a config directory (the first argument, else the working
 * directory) and reads console commands until {@code stop} or the end of input.
 */
public final class GeyserStandalone {

    private GeyserStandalone() {
    }

    public static void main(String[] args) throws Exception {
        // With no argument, the working directory is the config directory.
        GeyserImpl geyser = GeyserImpl.start(Path.of(args.length > 0 ? args[0] : "."));
        NetherNetCommand nethernet = new NetherNetCommand(geyser);
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in));
        String line;
        // End of input stops the loop just as "stop" does, and both lead to shutdown.
        while ((line = console.readLine()) != null && !line.trim().equals("stop")) {
            // A blank line splits to one empty word, which is ignored below.
            String[] words = line.trim().split("\\s+");
            if (words[0].equals("nethernet")) {
                // The word "nethernet" is dropped; the command sees only the words after it.
                nethernet.execute(Arrays.copyOfRange(words, 1, words.length), System.out::println);
            } else if (words[0].equals("reload")) {
                // This rereads config.properties from the config directory.
                geyser.reload();
            } else if (!words[0].isEmpty()) {
                System.out.println("Unknown command. Commands: nethernet, reload, stop");
            }
        }
        geyser.shutdown();
    }
}
