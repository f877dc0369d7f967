/*
 * Tests ClientLib against a plain ServerSocket that plays the server side with hand-written bytes.
 * Queued commands must complete their futures in send order, with Tcl escapes resolved, and an
 * error line must fail only its own future. A 16 MiB binary send must arrive whole. A reset
 * connection must make a separate client JVM print the closed-server warning and exit with status
 * 1.
 */
package com.intel.bts;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * The System Console protocol: prompts skipped, replies unescaped in order, errors fail; commands
 * sent whole; a connection the server closes or resets.
 */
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
                // The unescaped text is {x y}, then A from the escape, a backslash, a newline, and
                // the literal quote, dollar sign and brackets.
                assertEquals("{x y} A\\\n\"$[]", first.get(5, TimeUnit.SECONDS));
                // The error reply fails only the second future; the third still completes with the
                // empty string.
                assertThrows(ExecutionException.class, () -> second.get(5, TimeUnit.SECONDS));
                assertEquals("", third.get(5, TimeUnit.SECONDS));
            }
            // the server has closed the connection: the receive thread ends rather than spin
            Fx.poll(() -> Thread.getAllStackTraces().keySet().stream()
                    .noneMatch(t -> t.getName().equals("System Console Client Receive Thread")), 5);
            // close runs only after the poll, so the thread's end must come from the server
            // closing the connection, not from close().
            lib.close();
        }
    }

    @Test
    void aLargeBinaryCommandIsSentWhole() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            ClientLib lib = new ClientLib(server.getLocalPort());
            lib.connect();
            try (Socket peer = server.accept()) {
                Future<String> text = lib.sendCommand("x");
                peer.getOutputStream().write("return \"\"\n".getBytes(StandardCharsets.US_ASCII));
                text.get(5, TimeUnit.SECONDS);
                // the receive thread runs, so the channel is non-blocking now
                int size = 16 << 20;
                // The payload is 16 << 20 = 16,777,216 bytes, and the reader expects 14 bytes on
                // top of it. It reads on its own thread so the peer drains the socket while
                // sendBinary is still writing; otherwise both sides could stall on full buffers.
                FutureTask<Integer> received = new FutureTask<Integer>(() -> peer.getInputStream().readNBytes(2 + 12 + size).length);
                new Thread(received).start();
                lib.sendBinary(3, ByteBuffer.allocate(size));
                assertEquals(2 + 12 + size, received.get(10, TimeUnit.SECONDS));
                lib.close();
            }
        }
    }

    /** A ClientLib in its own JVM, connected to the port given; prints each dialog and answers it with OK. */
    public static class Client {
        /**
         * Loops forever printing each dialog's text, so the process ends only when the client code
         * exits the JVM or the test kills it.
         */
        public static void main(String[] args) throws Exception {
            Fx.start();
            new ClientLib(Integer.parseInt(args[0])).connect();
            while (true) {
                System.out.println(Fx.closeDialog());
            }
        }
    }

    @Test
    void aResetConnectionIsWarnedOfAndEndsTheProgramWithFailure() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            String java = ProcessHandle.current().info().command().orElse("java");
            Process client = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"),
                    Client.class.getName(), Integer.toString(server.getLocalPort())).redirectErrorStream(true).start();
            try {
                try (Socket peer = server.accept()) {
                    // SO_LINGER on with a timeout of 0 makes close send a TCP RST instead of an
                    // orderly FIN.
                    peer.setSoLinger(true, 0);   // the close resets the connection
                }
                // The client must end on its own within 30 s; the finally block kills it if it
                // hangs or an assertion fails.
                assertTrue(client.waitFor(30, TimeUnit.SECONDS), "the client did not end");
                String out = new String(client.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
                assertTrue(out.contains("System-Console Server is closed"), out);
                assertEquals(1, client.exitValue());
            } finally {
                client.destroyForcibly();
            }
        }
    }
}
