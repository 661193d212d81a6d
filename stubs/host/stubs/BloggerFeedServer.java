/*
 * Stand-in for Blogger's GData feed server, which can't be had here: a small HTTP server on
 * loopback over an in-memory store of blogs, posts and comments that its callers (the start and
 * the tests) fill. It answers the Atom that the app's GData client reads and writes:
 *   GET    feeds/default/blogs                               the signed-in user's blogs
 *   GET    feeds/<blog>/comments/default                     comments, newest first, with
 *          published-min (inclusive), published-max (exclusive) and max-results (25)
 *   GET    feeds/<blog>/<post>/comments/default/<comment>    one comment, 404 once it is gone
 *   DELETE feeds/<blog>/<post>/comments/default/<comment>    removes it
 *   POST   feeds/<blog>/<post>/comments/default              adds the signed-in user's comment
 * Only requests with "Authorization: GoogleLogin auth=<token>" for a token it was given are
 * served; others get 401.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class BloggerFeedServer {

	public static class Comment {
		public String id, blogId, postId, authorId, authorName, content, parentId;
		public long published;
	}

	private static final String ATOM = "application/atom+xml; charset=UTF-8";
	private static final String NAMESPACES = " xmlns='http://www.w3.org/2005/Atom' xmlns:gd='http://schemas.google.com/g/2005'"
			+ " xmlns:bl='http://schemas.google.com/blogger/2008'";

	private final String userId, userName;
	private final Set<String> tokens = new HashSet<String>();
	private final Map<String, String[]> blogs = new LinkedHashMap<String, String[]>(); // id -> name, may manage
	private final Map<String, String> posts = new HashMap<String, String>(); // id -> address
	private final Map<String, Comment> comments = new LinkedHashMap<String, Comment>();
	private int nextId = 7000001;
	private HttpServer server;
	private String base;

	public BloggerFeedServer(String userId, String userName) {
		this.userId = userId;
		this.userName = userName;
	}

	/** Starts on a free loopback port and returns the feeds address, ending in "/feeds/". */
	public String start() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/feeds/", this::handle);
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort() + "/feeds/";
		return base;
	}

	public void stop() {
		server.stop(0);
	}

	public synchronized void acceptToken(String token) {
		tokens.add(token);
	}

	public synchronized void refuseToken(String token) {
		tokens.remove(token);
	}

	public synchronized void addBlog(String id, String name, boolean mayManage) {
		blogs.put(id, new String[] { name, String.valueOf(mayManage) });
	}

	/** address: the post's page, such as "http://name.blogspot.com/2026/12/slug.html". */
	public synchronized void addPost(String id, String address) {
		posts.put(id, address);
	}

	/** authorId null: an anonymous comment; parentId null: not a reply. */
	public synchronized Comment addComment(String blogId, String postId, String authorId, String authorName, String content,
			long publishedSeconds, String parentId) {
		Comment c = new Comment();
		c.id = String.valueOf(nextId++);
		c.blogId = blogId;
		c.postId = postId;
		c.authorId = authorId;
		c.authorName = authorName;
		c.content = content;
		c.published = publishedSeconds * 1000;
		c.parentId = parentId;
		comments.put(c.id, c);
		return c;
	}

	public synchronized void removeComment(String id) {
		comments.remove(id);
	}

	public synchronized Comment comment(String id) {
		return comments.get(id);
	}

	public synchronized List<Comment> comments() {
		return new ArrayList<Comment>(comments.values());
	}

	private void handle(HttpExchange ex) throws IOException {
		int status;
		String body = "";
		synchronized (this) {
			String auth = ex.getRequestHeaders().getFirst("Authorization");
			String method = ex.getRequestMethod();
			String override = ex.getRequestHeaders().getFirst("X-HTTP-Method-Override");
			if (override != null) method = override;
			String[] path = ex.getRequestURI().getPath().substring("/feeds/".length()).split("/");
			Map<String, String> query = query(ex.getRequestURI().getRawQuery());
			// Any token given to acceptToken passes until refuseToken drops it. Google's service
			// also rejects expired tokens, but nothing here expires one.
			if (auth == null || !auth.startsWith("GoogleLogin auth=") || !tokens.contains(auth.substring(17))) {
				status = 401;
				body = "Token invalid";
			} else if (method.equals("GET") && path.length == 2 && path[0].equals("default") && path[1].equals("blogs")) {
				status = 200;
				body = blogsFeed();
			} else if (method.equals("GET") && path.length == 3 && path[1].equals("comments") && blogs.containsKey(path[0])) {
				status = 200;
				body = commentsFeed(path[0], query);
			} else if (path.length == 5 && path[2].equals("comments") && comments.containsKey(path[4])
					&& comments.get(path[4]).postId.equals(path[1]) && (method.equals("GET") || method.equals("DELETE"))) {
				status = 200;
				if (method.equals("GET")) body = "<?xml version='1.0' encoding='UTF-8'?>" + entry(comments.get(path[4]), true);
				else removeComment(path[4]);
			} else if (method.equals("POST") && path.length == 4 && path[2].equals("comments") && posts.containsKey(path[1])) {
				Comment c = addComment(path[0], path[1], userId, userName, postedContent(ex), System.currentTimeMillis() / 1000, null);
				status = 201;
				body = "<?xml version='1.0' encoding='UTF-8'?>" + entry(c, true);
			} else {
				status = 404;
				body = "Not found";
			}
		}
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", status < 300 ? ATOM : "text/plain; charset=UTF-8");
		if (status == 401) ex.getResponseHeaders().set("WWW-Authenticate", "GoogleLogin realm=\"http://127.0.0.1/\", service=\"blogger\"");
		ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}

	private String blogsFeed() {
		StringBuilder s = new StringBuilder("<?xml version='1.0' encoding='UTF-8'?><feed" + NAMESPACES + ">");
		s.append("<id>tag:blogger.com,1999:user-").append(userId).append(".blogs</id><updated>")
				.append(Instant.now()).append("</updated><title type='text'>").append(esc(userName))
				.append("'s Blogs</title>").append(author(userId, userName));
		for (Map.Entry<String, String[]> b : blogs.entrySet()) {
			// The updated time of the feed and of each blog entry is the moment of the request,
			// not the time the blog last changed as the real feed reports.
			s.append("<entry><id>tag:blogger.com,1999:user-").append(userId).append(".blog-").append(b.getKey())
					.append("</id><updated>").append(Instant.now()).append("</updated><title type='text'>")
					.append(esc(b.getValue()[0])).append("</title><bl:canManage value='").append(b.getValue()[1])
					.append("'/></entry>");
		}
		return s.append("</feed>").toString();
	}

	private String commentsFeed(String blog, Map<String, String> query) {
		// Comments are filtered only by published-min, published-max and max-results. Other GData
		// query parameters, such as start-index, are ignored, whereas the real feed honours them.
		long min = query.containsKey("published-min") ? Instant.parse(query.get("published-min")).toEpochMilli() : Long.MIN_VALUE;
		long max = query.containsKey("published-max") ? Instant.parse(query.get("published-max")).toEpochMilli() : Long.MAX_VALUE;
		int count = query.containsKey("max-results") ? Integer.parseInt(query.get("max-results")) : 25;
		List<Comment> found = new ArrayList<Comment>();
		for (Comment c : comments.values())
			if (c.blogId.equals(blog) && c.published >= min && c.published < max) found.add(c);
		found.sort((a, b) -> Long.compare(b.published, a.published));
		StringBuilder s = new StringBuilder("<?xml version='1.0' encoding='UTF-8'?><feed" + NAMESPACES + ">");
		s.append("<id>tag:blogger.com,1999:blog-").append(blog).append(".comments</id><updated>").append(Instant.now())
				.append("</updated><title type='text'>").append(esc(blogs.get(blog)[0])).append("</title>");
		for (Comment c : found.subList(0, Math.min(count, found.size())))
			s.append(entry(c, false));
		return s.append("</feed>").toString();
	}

	private String entry(Comment c, boolean alone) {
		String self = base + c.blogId + "/" + c.postId + "/comments/default/";
		StringBuilder s = new StringBuilder("<entry").append(alone ? NAMESPACES : "").append(">");
		s.append("<id>tag:blogger.com,1999:blog-").append(c.blogId).append(".post-").append(c.id).append("</id>");
		// Updated is always set equal to published, so an edited comment here never shows a later
		// update time the way Blogger's feed does.
		s.append("<published>").append(Instant.ofEpochMilli(c.published)).append("</published><updated>")
				.append(Instant.ofEpochMilli(c.published)).append("</updated>");
		s.append("<content type='html'>").append(esc(c.content)).append("</content>");
		if (posts.containsKey(c.postId))
			s.append("<link rel='alternate' type='text/html' href='").append(esc(posts.get(c.postId))).append("?showComment=")
					.append(c.published).append("#c").append(c.id).append("'/>");
		s.append("<link rel='self' type='application/atom+xml' href='").append(self).append(c.id).append("'/>");
		s.append("<link rel='edit' type='application/atom+xml' href='").append(self).append(c.id).append("'/>");
		if (c.parentId != null)
			s.append("<link rel='related' type='application/atom+xml' href='").append(self).append(c.parentId).append("'/>");
		return s.append(author(c.authorId, c.authorName)).append("</entry>").toString();
	}

	private static String author(String id, String name) {
		if (id == null)
			return "<author><name>Anonymous</name><gd:image rel='http://schemas.google.com/g/2005#thumbnail' width='16'"
					+ " height='16' src='http://img.example/anon.png'/></author>";
		return "<author><name>" + esc(name) + "</name><uri>http://www.blogger.com/profile/" + id + "</uri>"
				+ "<gd:image rel='http://schemas.google.com/g/2005#thumbnail' width='32' height='32' src='http://img.example/" + id
				+ ".png'/></author>";
	}

	private static String postedContent(HttpExchange ex) throws IOException {
		try {
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			f.setNamespaceAware(true);
			Document d = f.newDocumentBuilder().parse(new ByteArrayInputStream(ex.getRequestBody().readAllBytes()));
			NodeList content = d.getElementsByTagNameNS("http://www.w3.org/2005/Atom", "content");
			if (content.getLength() == 0) return "";
			// kept as HTML: Atom's type 'text' (the default) is plain text, so its markup shows as typed
			String text = content.item(0).getTextContent();
			return "html".equals(((org.w3c.dom.Element) content.item(0)).getAttribute("type")) ? text : esc(text);
		} catch (Exception e) {
			throw new IOException(e);
		}
	}

	private static Map<String, String> query(String raw) {
		Map<String, String> q = new HashMap<String, String>();
		if (raw != null)
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0)
					q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		return q;
	}

	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "&apos;").replace("\"", "&quot;");
	}
}
