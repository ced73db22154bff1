/*
 * Runs FrameworkServer as a separate JVM and checks its network protocol over localhost port 4458.
 * The server is started once before all tests, with stdout and stderr merged into a temporary log
 * file, and destroyed after them, so every test shares that one process. Each request is UTF-8
 * text: a base name line, then content lines ended by a lone "." line or by shutting the socket's
 * output. The reply is a Java object stream that assertReply decodes field by field; further tests
 * cover a 50 KB request, dropping an idle client, and a second start on the taken port.
 */
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.io.ObjectInputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class FrameworkServerTest {

  private static Process server;
  private static Path    log;

  private static ProcessBuilder java(String... args) {
    // Uses the java binary of the JVM running the tests, with the compiled classes as classpath;
    // extra arguments go after the class name.
    List<String> cmd = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
        "-cp", "target/classes", "FrameworkServer"));
    cmd.addAll(List.of(args));
    return new ProcessBuilder(cmd);
  }

  @BeforeAll
  static void startServer() throws Exception {
    log = Files.createTempFile("server", ".log");
    server = java().redirectErrorStream(true).redirectOutput(log.toFile()).start();
    // Polls the log every 100 ms, for about 10 seconds at most, until the server reports it is
    // listening; the loop ends without failing if that line never appears.
    for (int i = 0; i < 100 && !Files.readString(log).contains("listening on port 4458"); i++) {
      Thread.sleep(100);
    }
  }

  @AfterAll
  static void stopServer() {
    server.destroy();
  }

  // Sends the request, shutting the output down when asked, and checks the full reply.
  private static void assertReply(String request, boolean shutdownOutput) throws Exception {
    try (Socket s = new Socket("localhost", 4458)) {
      s.setSoTimeout(20000);
      s.getOutputStream().write(request.getBytes(StandardCharsets.UTF_8));
      if (shutdownOutput) {
        s.shutdownOutput();
      }
      // The constructor reads the stream header, so the server must write it before the reply
      // objects.
      ObjectInputStream in = new ObjectInputStream(s.getInputStream());
      assertEquals("OK", in.readObject());
      String[] names = {"Module0.OutConnector0", "Module2.OutConnector1", "Module3.OutConnector2"};
      // Only the first frame's title differs from its connector name.
      String[] titles = {"Made in server (0,0)", names[1], names[2]};
      Color[] colors = {Color.yellow, Color.blue, Color.red};
      for (int i = 0; i < 3; i++) {
        assertEquals(names[i], in.readObject());
        Frame f = (Frame) in.readObject();
        assertEquals(titles[i], f.getTitle());
        assertEquals(new Dimension(100, 100), f.getSize());
        assertEquals(colors[i], f.getBackground());
      }
      // A null object ends the list, and -1 from read confirms the server then closes the
      // connection.
      assertNull(in.readObject());
      assertEquals(-1, in.read());
    }
  }

  @Test
  void answersNetworkFileWithFrames() throws Exception {
    assertReply("base1\nline one\nline two\n.\n", false);
    // Relies on the server writing the parsed base name to the shared log.
    assertTrue(Files.readString(log).contains("basename=base1"));
    // No "." terminator here, so end of input comes only from the output shutdown.
    assertReply("base2\nline one\n", true);
  }

  @Test
  void answersNetworkFileOfAbout50KB() throws Exception {
    // 99 x's plus a newline make 100 bytes per line, so 500 lines give 50,000 bytes, plus 4 for
    // "big\n" and 2 for ".\n", 50,006 in all.
    assertReply("big\n" + ("x".repeat(99) + "\n").repeat(500) + ".\n", false);
  }

  @Test
  void dropsIdleClientWhileServingAnother() throws Exception {
    try (Socket idle = new Socket("localhost", 4458)) {
      idle.setSoTimeout(45000);
      long start = System.nanoTime();
      // Blocks until the server sends the stream header, so this connection is already being
      // served before the other request is made.
      ObjectInputStream in = new ObjectInputStream(idle.getInputStream());
      assertReply("other\n.\n", false);
      // Nothing was sent on this socket, so end of stream means the server dropped it; the 45 s
      // timeout bounds the wait.
      assertEquals(-1, in.read());
      long seconds = (System.nanoTime() - start) / 1000000000L;
      // Whole seconds from connecting to the drop, truncated by the integer division, must be 29
      // to 39.
      assertTrue(seconds >= 29 && seconds < 40, seconds + " s");
    }
  }

  @Test
  void secondStartOnTakenPortExitsWithStatusOne() throws Exception {
    // Starts while the shared server holds the port; with -quiet, stdout must stay empty and
    // stderr must name the port.
    Process p = java("-quiet").start();
    assertTrue(p.waitFor(20, SECONDS));
    assertEquals(1, p.exitValue());
    assertEquals("", new String(p.getInputStream().readAllBytes()));
    assertTrue(new String(p.getErrorStream().readAllBytes()).contains("Could not listen on port: 4458."));
  }
}
