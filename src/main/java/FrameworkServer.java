/*
 * Runs a TCP server that hands each accepted connection to its own thread. Each thread reads a
 * base name line and then text lines up to a lone ".", replies with the string "OK", then writes
 * pairs of a connector name and a serialized coloured AWT Frame, ending with a null object.
 * Console progress is printed unless the first argument is "-quiet", and each line is prefixed
 * with the thread's random hex tag.
 */
import java.awt.Color;
import java.awt.Frame;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.Random;

public class FrameworkServer extends Thread {

  private static boolean     quiet       = false;
  private static int         SERVER_PORT = 4458;

  private Socket             socket;

  private FrameworkServer(Socket socket) {
    super("FrameworkServer");
    // nr is already set here because field initializers run before the constructor body; the loop
    // left-pads it to four digits, so 0xab becomes "00ab".
    while (nr.length() < 4) {
      nr = "0" + nr;
    }
    this.setName("FrameworkServer " + nr);
    this.socket = socket;
    try {
      // A read that blocks longer than 30 seconds throws SocketTimeoutException, an
      // InterruptedIOException that serve catches.
      socket.setSoTimeout(30000);
    }
    catch (SocketException ex) {}
  }

  /**
   * Masking with 0xFFFF keeps the value between 0 and 65535, so it has at most four hex digits.
   */
  private String nr = Integer.toHexString(new Random().nextInt() & 0xFFFF);

  // Copies the incoming lines up to a lone "." into a buffer
  private InputStream getNetworkFile(BufferedReader in) throws IOException {
    ByteArrayOutputStream bOut = new ByteArrayOutputStream();
    PrintWriter prnt = new PrintWriter(bOut);
    String inputLine;
    // Stops at the "." line or at end of stream, whichever comes first.
    while ( (inputLine = in.readLine()) != null) {
      if (inputLine.equals(".")) {
        break;
      }
      prnt.println(inputLine);
    }
    prnt.flush();
    return new ByteArrayInputStream(bOut.toByteArray());
  }

  private void serve(BufferedReader in, ObjectOutputStream out) throws IOException {
    try {
      if (!quiet) {
        System.out.print(nr + "   reading basename...");
        System.out.flush();
      }
      String baseName = in.readLine();
      if (!quiet) {
        System.out.println("done.\n" + nr + "     basename=" + baseName);
      }
      if (!quiet) {
        System.out.print(nr + "   reading networkfile...");
        System.out.flush();
      }
      // Consumes the client's lines through the ".", so the reply only starts after the whole
      // request has been read.
      getNetworkFile(in);
      if (!quiet) {
        System.out.println("done.");
      }
      out.writeObject("OK");
      if (!quiet) {
        System.out.println(nr + "   beginning run");
      }
      if (!quiet) {
        System.out.println(nr + "   sending results");
      }
      out.writeObject("Module0.OutConnector0");
      Frame f = new Frame("Made in server (0,0)");
      f.setSize(100, 100);
      f.setBackground(Color.yellow);
      out.writeObject(f);
      out.writeObject("Module2.OutConnector1");
      f = new Frame("Module2.OutConnector1");
      f.setSize(100, 100);
      f.setBackground(Color.blue);
      out.writeObject(f);
      out.writeObject("Module3.OutConnector2");
      f = new Frame("Module3.OutConnector2");
      f.setSize(100, 100);
      f.setBackground(Color.red);
      out.writeObject(f);
      // The null object tells the reader that there are no more name and Frame pairs.
      out.writeObject(null);
    }
    catch (InterruptedIOException ex) {
      // On a timeout the socket is closed here and serve returns without throwing, skipping any
      // writes not yet done.
      socket.close();
    }
  }

  public void run() {
    try {
      if (!quiet) {
        System.out.print("\n" + nr + " accepting connetion from " + socket.getInetAddress().getHostName() + "...");
        System.out.flush();
      }
      BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
      // Creating the ObjectOutputStream writes its stream header at once, before any request line
      // is read.
      ObjectOutputStream out = new ObjectOutputStream(socket.getOutputStream());
      if (!quiet) {
        System.out.println("done.");
      }
      serve(in, out);
      if (!quiet) {
        System.out.print(nr + "   closing connection...");
        System.out.flush();
      }
      out.close();
      in.close();
      socket.close();
      if (!quiet) {
        System.out.println("done.");
      }
    }
    catch (IOException ex) {
      System.err.println(nr + " error serving");
      ex.printStackTrace();
    }
    finally {
      try {
        // Closes the socket even when serving throws an IOException.
        socket.close();
      }
      catch (IOException ex) {}
    }
  }

  public static void main(String[] args) throws IOException {
    if (args.length > 0 && args[0].equals("-quiet")) {
      quiet = true;
    }
    if (!quiet) {
      System.out.println("FrameworkServer");
    }
    ServerSocket serverSocket = null;
    try {
      serverSocket = new ServerSocket(SERVER_PORT);
    }
    catch (IOException ex) {
      System.err.println("Could not listen on port: " + SERVER_PORT + ".");
      System.exit(1);
    }
    if (!quiet) {
      System.out.println("  listening on port " + SERVER_PORT);
    }
    // Accept failures are reported and the loop keeps listening, so main never returns once the
    // port is bound.
    while (true) {
      try {
        Socket s = serverSocket.accept();
        new FrameworkServer(s).start();
      }
      catch (IOException ex) {
        System.err.println("Accept failed.");
      }
    }
  }
}
