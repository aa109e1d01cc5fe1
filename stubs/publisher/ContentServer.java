/*
 * Stand-in for the publisher's server, which can't be had here: a small HTTP server on
 * 127.0.0.1:80 that serves the files of a content folder (default_android.php's answer, the web
 * app, issue databases, images, zips). A request for "<name>.zip" that has no file but a folder
 * "<name>" gets that folder zipped. A HEAD to any path answers 200, as the connectivity probe
 * expects of its server. Run it with `java publisher.ContentServer [folder]`.
 */
package publisher;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ContentServer {

	private final File root;
	private HttpServer server;

	public ContentServer(File root) {
		this.root = root;
	}

	public void start() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		server.createContext("/", this::answer);
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	private void answer(HttpExchange exchange) throws IOException {
		if (exchange.getRequestMethod().equals("HEAD")) {
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
			return;
		}
		File file = new File(root, exchange.getRequestURI().getPath());
		byte[] body = null;
		if (!file.getCanonicalPath().startsWith(root.getCanonicalPath())) {
			body = null;
		} else if (file.isFile()) {
			body = Files.readAllBytes(file.toPath());
		} else if (file.getName().endsWith(".zip")) {
			File folder = new File(file.getPath().replaceFirst("\\.zip$", ""));
			if (folder.isDirectory()) {
				body = zip(folder);
			}
		}
		if (body == null) {
			exchange.sendResponseHeaders(404, -1);
		} else {
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		}
		exchange.close();
	}

	private static byte[] zip(File folder) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			addToZip(zip, folder, "");
		}
		return bytes.toByteArray();
	}

	private static void addToZip(ZipOutputStream zip, File folder, String prefix) throws IOException {
		for (File file : folder.listFiles()) {
			if (file.isDirectory()) {
				addToZip(zip, file, prefix + file.getName() + "/");
			} else {
				zip.putNextEntry(new ZipEntry(prefix + file.getName()));
				zip.write(Files.readAllBytes(file.toPath()));
				zip.closeEntry();
			}
		}
	}

	public static void main(String[] args) throws IOException {
		new ContentServer(new File(args.length > 0 ? args[0] : "stubs/publisher/content")).start();
	}
}
