// Stand-in for the program's ROM server (emulator.example), which is not to be had here.
// Serves the ROM files in stubs/roms/: the program's request a.php?...&d=NAME gets NAME.nes,
// any other URL the file named by its last path segment; what is not there gets 404.
// Run from the project's folder: java stubs/RomServer.java [port]; it prints the port it listens on.
// The program reaches it through the JVM's http.proxyHost / http.proxyPort.
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;

public class RomServer {
	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getRawPath(), query = exchange.getRequestURI().getRawQuery();
			String name = path.substring(path.lastIndexOf('/') + 1);
			if (name.equals("a.php") && query != null) {
				for (String param : query.split("&")) {
					if (param.startsWith("d=")) {
						name = param.substring(2) + ".nes";
					}
				}
			}
			File file = new File("stubs/roms", new File(URLDecoder.decode(name, "UTF-8")).getName());
			byte[] body = file.isFile() ? Files.readAllBytes(file.toPath()) : null;
			exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
			if (body != null) {
				exchange.getResponseBody().write(body);
			}
			exchange.close();
		});
		server.start();
		System.out.println(server.getAddress().getPort());
	}
}
