// Stand-in for the editor, a server that commands the device; not the real one.
// `java stubs/Editor.java PORT` listens on PORT and prints each line a code block sends.
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;

public class Editor {
    public static void main(String[] args) throws Exception {
        try (ServerSocket server = new ServerSocket(Integer.parseInt(args[0]))) {
            while (true) {
                try (Socket socket = server.accept()) {
                    new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8")).lines().forEach(System.out::println);
                }
            }
        }
    }
}
