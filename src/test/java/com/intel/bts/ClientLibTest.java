package com.intel.bts;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/** The System Console text protocol: prompts skipped, replies unescaped in order, errors fail. */
class ClientLibTest {

    @Test
    void repliesAreUnescapedInOrderAndErrorsFail() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            ClientLib lib = new ClientLib(server.getLocalPort());
            lib.connect();
            try (Socket peer = server.accept()) {
                Future<String> first = lib.sendCommand("first");
                Future<String> second = lib.sendCommand("second");
                Future<String> third = lib.sendCommand("third");
                OutputStream out = peer.getOutputStream();
                out.write(("tcl>\n\n# a warning\nreturn \"\\{x y\\} \\u0041\\\\\\n\\\"\\$\\[]\"\r\n"
                        + "error \"invalid command name \\\"second\\\"\"\nreturn \"\"\n").getBytes(StandardCharsets.US_ASCII));
                out.flush();
                assertEquals("{x y} A\\\n\"$[]", first.get(5, TimeUnit.SECONDS));
                assertThrows(ExecutionException.class, () -> second.get(5, TimeUnit.SECONDS));
                assertEquals("", third.get(5, TimeUnit.SECONDS));
            }
            lib.close();
        }
    }
}
