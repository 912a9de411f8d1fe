/*
 * Runs BaiFuTong once end to end against an in-memory StandInTerminal that echoes each package: it
 * connects, sends the text and prints the echo, then tries a text longer than one package and
 * prints either its length or the error code, and closes.
 */
package com.pax.mpos.proto.baifutong.api;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.pax.mpos.proto.baifutong.standin.StandInTerminal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The library's start: does a caller's part against the terminal stand-in, with Robolectric as
 * the Android host. Run it with: mvn -q test -Dtest=BaiFuTongExample -Dtext="..."
 */
@RunWith(RobolectricTestRunner.class)
public class BaiFuTongExample {

    @Test
    public void run() throws BaiFuTongException {
        String text = System.getProperty("text",
                "One sentence for the terminal, long enough to span several frames.");
        BaiFuTong bft = new BaiFuTong(RuntimeEnvironment.getApplication(),
                new StandInTerminal(256, 32));

        System.out.println("connect: " + bft.connect());
        bft.send(text.getBytes(UTF_8), 5000);
        System.out.println("sent: " + text);
        System.out.println("received: " + new String(bft.recv(5000), UTF_8));

        String longText = text.repeat(256 / Math.max(1, text.length()) + 1);
        try {
            bft.send(longText.getBytes(UTF_8), 5000);
            System.out.println("sent " + longText.length() + " characters");
        } catch (BaiFuTongException e) {
            System.out.println("send of " + longText.length() + " characters: "
                    + e.getExceptionCode() + " " + e.getMessage());
        }

        bft.close();
        System.out.println("closed, connected: " + bft.isConnected());
    }
}
