/*
 * Stand-in for the call center's servers, for trying the app on this machine.
 *
 * Configuration: serves stubs/config.properties over HTTP at config_location of
 * src/main/res/raw/config.properties, reading the file again on each request.
 * Streaming: listens on streaming_server_port of stubs/config.properties, reads the agent's
 * unique id (writeUTF), then packets of a type byte, an int length and the bytes: it counts the
 * 'V' frames and 'A' audio bytes and sends each 'A' packet back for the app to play.
 *
 * Run from the project's root: java stubs/CallCenterServer.java
 */

import com.sun.net.httpserver.HttpServer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

public class CallCenterServer {

    private static final Path CONFIG = Path.of("stubs/config.properties");

    public static void main(String[] args) throws Exception {
        URL location = new URL(load(Path.of("src/main/res/raw/config.properties")).getProperty("config_location"));
        HttpServer http = HttpServer.create(new InetSocketAddress("localhost", location.getPort()), 0);
        http.createContext(location.getPath(), exchange -> {
            byte[] body = Files.readAllBytes(CONFIG);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        http.start();
        System.out.println("Configuration served at " + location);

        int port = Integer.parseInt(load(CONFIG).getProperty("streaming_server_port"));
        try (ServerSocket server = new ServerSocket(port)) {
            System.out.println("Streaming server listening on port " + port);
            while (true) {
                Socket client = server.accept();
                new Thread(() -> serve(client)).start();
            }
        }
    }

    private static Properties load(Path file) throws IOException {
        Properties properties = new Properties();
        try (InputStream in = new FileInputStream(file.toFile())) {
            properties.load(in);
        }
        return properties;
    }

    private static void serve(Socket client) {
        long frames = 0;
        long audioBytes = 0;
        String id = "?";
        try (Socket socket = client) {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            id = in.readUTF();
            System.out.println("Agent connected: " + id);
            while (true) {
                byte type = in.readByte();
                byte[] data = new byte[in.readInt()];
                in.readFully(data);
                if (type == 'V' && ++frames % 25 == 0) {
                    System.out.println(id + ": " + frames + " frames, " + audioBytes + " audio bytes");
                } else if (type == 'A') {
                    audioBytes += data.length;
                    out.writeByte(type);
                    out.writeInt(data.length);
                    out.write(data);
                    out.flush();
                }
            }
        } catch (EOFException e) {
            // The agent closed the connection.
        } catch (IOException e) {
            System.out.println(id + ": " + e);
        }
        System.out.println("Agent gone: " + id + ", " + frames + " frames, " + audioBytes + " audio bytes");
    }
}
