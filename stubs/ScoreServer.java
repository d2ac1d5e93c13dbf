// Stands in for the game's online high score server: a small working replacement, run on this
// machine. It decodes the payload HighScores.submitScore sends, checks its Checksum, keeps the
// table and answers "id|total|month|week" ranked from that table; /table shows it as HTML.
// Run: java -cp <classes> ScoreServer <port> [tableFile]
// .jad: URLH = http://localhost:<port>/score?d=   URLHSP = http://localhost:<port>/table?
import java.io.*;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.*;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class ScoreServer {
	static final long DAY = 24L * 60 * 60 * 1000;
	static final String NOT_PLACED = "-1|-1000|-1000|-1000";

	static class Entry {
		int id, extra2, score;
		String table, name;
		long time;
	}

	static final List<Entry> entries = new ArrayList<Entry>();
	static int nextId = 1;
	static File tableFile;

	public static void main(String[] args) throws IOException {
		if (args.length < 1) {
			System.err.println("usage: java ScoreServer <port> [tableFile]");
			System.exit(2);
		}
		if (args.length > 1) {
			tableFile = new File(args[1]);
			load();
		}
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		server.createContext("/", ScoreServer::handle);
		server.start();
		System.out.println("score server on http://127.0.0.1:" + args[0] + "/ (" + entries.size() + " entries)");
	}

	static synchronized void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		String query = ex.getRequestURI().getRawQuery();
		try {
			if (path.equals("/score")) {
				send(ex, 200, "text/plain", submit(param(query, "d")) + "\n");
			} else if (path.equals("/table") || path.equals("/")) {
				String rid = param(query, "record_id");
				send(ex, 200, "text/html; charset=utf-8", page(rid == null ? -1 : Integer.parseInt(rid.trim())));
			} else {
				send(ex, 404, "text/plain", "not found\n");
			}
		} catch (Exception e) {
			send(ex, 400, "text/plain", "bad request\n");
		}
	}

	/** Decodes, checks and stores one score; returns the one-line reply. */
	static String submit(String raw) {
		Entry e = new Entry();
		try {
			String b64 = URLDecoder.decode(raw.replace("+", "%2B"), "UTF-8");
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(b64.trim())));
			if (in.readInt() != 1) throw new IOException("version");
			e.extra2 = in.readInt();
			e.table = in.readUTF();
			e.name = in.readUTF();
			e.score = in.readInt();
			String sum = in.readUTF();
			if (!sum.equals(Checksum.compute(e.table + e.extra2 + e.name + e.score))) {
				System.out.println("rejected (bad checksum) " + e.name + " " + e.score);
				return NOT_PLACED;
			}
		} catch (Exception ex) {
			System.out.println("rejected (malformed payload) " + ex);
			return NOT_PLACED;
		}
		e.id = nextId++;
		e.time = System.currentTimeMillis();
		entries.add(e);
		save(e);
		System.out.println("stored " + e.id + " " + e.name + " " + e.score + " (table " + e.table + ")");
		return e.id + "|" + rank(e, 0) + "|" + rank(e, 30 * DAY) + "|" + rank(e, 7 * DAY);
	}

	/** 1-based rank of e among its table's entries newer than maxAge (0 = all), or -1000. */
	static int rank(Entry e, long maxAge) {
		if (maxAge > 0 && e.time < System.currentTimeMillis() - maxAge) return -1000;
		int rank = 1;
		for (Entry o : entries) {
			if (o.table.equals(e.table) && o.score > e.score
					&& (maxAge == 0 || o.time >= System.currentTimeMillis() - maxAge)) rank++;
		}
		return rank;
	}

	static String page(int recordId) {
		List<Entry> sorted = new ArrayList<Entry>(entries);
		Collections.sort(sorted, new Comparator<Entry>() {
			public int compare(Entry a, Entry b) {
				int c = a.table.compareTo(b.table);
				if (c != 0) return c;
				return b.score != a.score ? (b.score > a.score ? 1 : -1) : a.id - b.id;
			}
		});
		SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		StringBuilder sb = new StringBuilder("<html><head><title>High scores</title></head><body>\n");
		if (sorted.isEmpty()) sb.append("<p>No scores yet.</p>\n");
		String table = null;
		int rank = 0, pos = 0, prev = 0;
		for (Entry e : sorted) {
			if (!e.table.equals(table)) {
				if (table != null) sb.append("</table>\n");
				table = e.table;
				pos = 0;
				sb.append("<h2>High scores: ").append(esc(table)).append("</h2>\n<table border=\"1\">\n")
						.append("<tr><th>Rank</th><th>Name</th><th>Score</th><th>Date</th></tr>\n");
			}
			// equal scores share a rank, as in the ranks the upload answers
			if (pos++ == 0 || e.score != prev) rank = pos;
			prev = e.score;
			boolean mine = e.id == recordId;
			sb.append(mine ? "<tr style=\"font-weight:bold\">" : "<tr>").append("<td>").append(rank)
					.append("</td><td>").append(esc(e.name)).append(mine ? " &lt;&lt; you" : "")
					.append("</td><td>").append(e.score).append("</td><td>").append(fmt.format(new Date(e.time)))
					.append("</td></tr>\n");
		}
		if (table != null) sb.append("</table>\n");
		return sb.append("</body></html>\n").toString();
	}

	/** Raw (still percent-encoded) value of name in a query string, or null. */
	static String param(String query, String name) {
		if (query == null) return null;
		for (String part : query.split("&")) {
			if (part.startsWith(name + "=")) return part.substring(name.length() + 1);
		}
		return null;
	}

	static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	static void send(HttpExchange ex, int code, String type, String body) throws IOException {
		byte[] bytes = body.getBytes("UTF-8");
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, bytes.length);
		OutputStream out = ex.getResponseBody();
		out.write(bytes);
		out.close();
	}

	/** Table file: one entry a line, "id TAB table TAB extra2 TAB score TAB millis TAB name". */
	static void load() throws IOException {
		if (!tableFile.exists()) return;
		BufferedReader r = new BufferedReader(new InputStreamReader(new FileInputStream(tableFile), "UTF-8"));
		for (String line; (line = r.readLine()) != null; ) {
			String[] f = line.split("\t", 6);
			if (f.length < 6) continue;
			Entry e = new Entry();
			e.id = Integer.parseInt(f[0]);
			e.table = f[1];
			e.extra2 = Integer.parseInt(f[2]);
			e.score = Integer.parseInt(f[3]);
			e.time = Long.parseLong(f[4]);
			e.name = f[5];
			entries.add(e);
			nextId = Math.max(nextId, e.id + 1);
		}
		r.close();
	}

	static void save(Entry e) {
		if (tableFile == null) return;
		try {
			Writer w = new OutputStreamWriter(new FileOutputStream(tableFile, true), "UTF-8");
			w.write(e.id + "\t" + clean(e.table) + "\t" + e.extra2 + "\t" + e.score + "\t" + e.time + "\t" + clean(e.name) + "\n");
			w.close();
		} catch (IOException ex) {
			System.out.println("could not write " + tableFile + ": " + ex);
		}
	}

	static String clean(String s) {
		return s.replace('\t', ' ').replace('\n', ' ').replace('\r', ' ');
	}
}
