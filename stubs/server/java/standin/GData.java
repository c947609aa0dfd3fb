/*
 * Stand-in for YouTube's GData v2 API (gdata.youtube.com/feeds/api/...): Atom feeds and entries in
 * the form the gdata 1.47.1 client parses, built from the catalogue. Videos, comments, related
 * videos, uploads, playlists (albums are their artists' public playlists), playlist snippets,
 * channels (one per artist) and the signed-in user's playlists, favorites, watch later, uploads and
 * subscriptions. Writes (create/rename/delete playlist, add/delete video, unsubscribe) change what
 * later reads return. users/default and writes need an Authorization header (any token).
 * The server's "today" is the newest upload in the catalogue (for the time filter); a page holds
 * max-results entries, 10 when not given.
 */
package standin;

import java.time.Instant;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.Catalogue.Song;

final class GData {
	static final String API = "https://gdata.youtube.com/feeds/api";
	static final String NS = "xmlns='http://www.w3.org/2005/Atom' xmlns:openSearch='http://a9.com/-/spec/opensearch/1.1/' "
			+ "xmlns:media='http://search.yahoo.com/mrss/' xmlns:gd='http://schemas.google.com/g/2005' "
			+ "xmlns:yt='http://gdata.youtube.com/schemas/2007' xmlns:app='http://www.w3.org/2007/app'";
	static final String KIND = "<category scheme='http://schemas.google.com/g/2005#kind' term='http://gdata.youtube.com/schemas/2007#";

	static final class Playlist {
		String id, owner, title, summary, updated;
		boolean owned;
		List<String> videos = new ArrayList<>();
	}

	static final Map<String, Playlist> playlists = new LinkedHashMap<>();
	static final List<String> subscriptions = new ArrayList<>(), uploads = new ArrayList<>();
	static String user, userName;
	static int created;

	static synchronized void init() {
		if (user != null)
			return;
		for (Song s : Catalogue.songs)
			if (!playlists.containsKey("PL" + s.collectionId)) {
				Playlist p = add("PL" + s.collectionId, s.user, s.album, "Album by " + s.artist, false, "");
				for (Song t : Catalogue.where(x -> x.collectionId, s.collectionId))
					p.videos.add(t.videoId);
			}
		for (String[] row : Catalogue.table("account")) {
			if (row[0].equals("user")) {
				user = row[1];
				userName = row[2];
			} else if (row[0].equals("uploads"))
				uploads.addAll(List.of(row[1].split(",")));
			else if (row[0].equals("subscription"))
				subscriptions.add(row[1]);
			else
				add(row[1], user, row[2], row[3], true, row[4]);
		}
	}

	static Playlist add(String id, String owner, String title, String summary, boolean owned, String videos) {
		Playlist p = new Playlist();
		p.id = id;
		p.owner = owner;
		p.title = title;
		p.summary = summary;
		p.owned = owned;
		p.updated = Instant.now().toString();
		for (String v : videos.split(","))
			if (!v.isEmpty())
				p.videos.add(v);
		playlists.put(id, p);
		return p;
	}

	static synchronized Playlist playlist(String id) {
		init();
		return playlists.get(id);
	}

	static synchronized boolean handle(StandInServer.Req r) throws Exception {
		init();
		String method = r.ex.getRequestHeaders().containsKey("X-HTTP-Method-Override") ? r.ex.getRequestHeaders().getFirst("X-HTTP-Method-Override") : r.method;
		String p = r.path.replaceFirst("^/feeds/api", "").replaceFirst("/$", "").replace("/users/" + "default", "/users/" + user);
		// A channel id (UC + user id) names its user in users/ paths too.
		p = p.replaceFirst("^/users/UC([\\w.-]+)", "/users/$1");
		boolean mine = p.startsWith("/users/" + user + "/") || !method.equals("GET");
		String auth = r.ex.getRequestHeaders().getFirst("Authorization");
		if (mine && auth == null && r.query.get("oauth_token") == null && r.query.get("access_token") == null) {
			r.ex.getResponseHeaders().set("WWW-Authenticate", "AuthSub realm=\"https://www.google.com/accounts/AuthSubRequest\"");
			StandInServer.send(r.ex, 401, "text/html", "<HTML><HEAD><TITLE>Token expired</TITLE></HEAD>"
					+ "<BODY><H1>Token expired</H1><H2>Error 401</H2></BODY></HTML>");
			return true;
		}
		String self = r.scheme + "://" + r.host + r.path;
		Matcher m;
		if (p.equals("/videos"))
			return videoFeed(r, self, "Videos matching: " + r.q("q", ""), filter(Catalogue.search(r.q("q", "")), r), null);
		if ((m = match("/videos/([\\w-]+)", p)) != null) {
			Song s = Catalogue.byVideo(m.group(1));
			return s != null && atom(r, 200, single(video(s, null, 0)));
		}
		if ((m = match("/videos/([\\w-]+)/related", p)) != null) {
			Song s = Catalogue.byVideo(m.group(1));
			List<Song> related = new ArrayList<>();
			for (Song t : Catalogue.songs)
				if (s != null && t != s && (t.artist.equals(s.artist) || t.genre.equals(s.genre)))
					related.add(t);
			return s != null && videoFeed(r, self, "Videos related to '" + s.title + "'", related, null);
		}
		if ((m = match("/videos/([\\w-]+)/comments", p)) != null)
			return comments(r, self, m.group(1));
		if ((m = match("/users/([\\w.-]+)/uploads", p)) != null)
			return videoFeed(r, self, "Uploads by " + m.group(1),
					m.group(1).equals(user) ? Catalogue.byVideos(String.join(",", uploads)) : Catalogue.where(s -> s.user, m.group(1)), null);
		if ((m = match("/users/([\\w.-]+)/(favorites|watch_later)(?:/([\\w-]+))?", p)) != null)
			return listRequest(r, method, self, find(m.group(2).equals("favorites") ? "FL" : "WL"), m.group(3));
		if ((m = match("/playlists/(\\w+)(?:/([\\w-]+))?", p)) != null && !m.group(1).equals("snippets"))
			return listRequest(r, method, self, playlists.get(m.group(1)), m.group(2));
		if ((m = match("/users/([\\w.-]+)/playlists", p)) != null) {
			if (method.equals("POST")) {
				Playlist n = add(String.format("PLnew%06d", ++created), user, tag(r.body, "title"), tag(r.body, "summary"), true, "");
				return atom(r, 201, single(playlistLink(n)));
			}
			List<Playlist> list = new ArrayList<>();
			for (Playlist pl : playlists.values())
				if (pl.owner.equals(m.group(1)) && !pl.id.startsWith("WL"))
					list.add(pl);
			return playlistFeed(r, self, "Playlists of " + m.group(1), list);
		}
		if ((m = match("/users/([\\w.-]+)/playlists/(\\w+)", p)) != null) {
			Playlist pl = playlists.get(m.group(2));
			if (pl == null || !pl.owned)
				return false;
			if (method.equals("DELETE")) {
				playlists.remove(pl.id);
				return atom(r, 200, "");
			}
			// Only the title is taken from the body; YouTube's API also updated the summary sent
			// with it.
			if (method.equals("PUT")) {
				pl.title = tag(r.body, "title");
				pl.updated = Instant.now().toString();
			}
			return atom(r, 200, single(playlistLink(pl)));
		}
		if (p.equals("/playlists/snippets")) {
			List<String> words = Catalogue.words(r.q("q", ""));
			List<Playlist> list = new ArrayList<>();
			for (Playlist pl : playlists.values())
				if (!pl.owned && Catalogue.matches(pl.title + " " + pl.summary + " " + pl.owner, words))
					list.add(pl);
			return playlistFeed(r, self, "Playlists matching: " + r.q("q", ""), list);
		}
		if ((m = match("/users/([\\w.-]+)/subscriptions(?:/(\\w+))?", p)) != null) {
			if (method.equals("DELETE"))
				return subscriptions.remove(m.group(2).replaceFirst("^s", "")) && atom(r, 200, "");
			// This feed ignores start-index and max-results and lists every subscription;
			// YouTube's GData feeds paged it like the others.
			StringBuilder b = new StringBuilder();
			for (String u : subscriptions)
				b.append(subscription(u));
			return feed(r, self, "subscription", "Subscriptions of " + user, subscriptions.size(), 1, subscriptions.size(), b);
		}
		if (p.equals("/channels")) {
			List<String> users = new ArrayList<>();
			for (Song s : Catalogue.songs)
				if (!users.contains(s.user) && Catalogue.matches(s.artist + " " + s.user, Catalogue.words(r.q("q", ""))))
					users.add(s.user);
			StringBuilder b = new StringBuilder();
			int start = r.qi("start-index", 1), max = r.qi("max-results", 10);
			for (String u : Catalogue.page(users, start, max))
				b.append(channel(u));
			return feed(r, self, "channel", "Channels matching: " + r.q("q", ""), users.size(), start, max, b);
		}
		return false;
	}

	static Matcher match(String regex, String path) {
		Matcher m = Pattern.compile(regex).matcher(path);
		return m.matches() ? m : null;
	}

	static Playlist find(String prefix) {
		for (Playlist pl : playlists.values())
			if (pl.owned && pl.id.startsWith(prefix))
				return pl;
		return null;
	}

	/** GET a list's videos, POST a video into it, DELETE one video (by id) from it. */
	static boolean listRequest(StandInServer.Req r, String method, String self, Playlist pl, String videoId) throws Exception {
		if (pl == null)
			return false;
		if (method.equals("DELETE"))
			return pl.owned && pl.videos.remove(videoId) && atom(r, 200, "");
		if (method.equals("POST")) {
			Matcher m = Pattern.compile("<yt:videoid>([\\w-]+)<|videos/([\\w-]+)<|video:([\\w-]+)<").matcher(r.body);
			Song s = m.find() ? Catalogue.byVideo(m.group(1) != null ? m.group(1) : m.group(2) != null ? m.group(2) : m.group(3)) : null;
			if (s == null || !pl.owned)
				return atom(r, 400, "");
			if (!pl.videos.contains(s.videoId))
				pl.videos.add(s.videoId);
			pl.updated = Instant.now().toString();
			return atom(r, 201, single(video(s, pl, pl.videos.indexOf(s.videoId) + 1)));
		}
		return videoFeed(r, self, pl.title, Catalogue.byVideos(String.join(",", pl.videos)), pl);
	}

	/** time (uploaded since the catalogue's today), duration (short &lt;4 min, long &gt;20 min) and orderby. */
	static List<Song> filter(List<Song> songs, StandInServer.Req r) {
		String today = Catalogue.songs.stream().map(s -> s.released).max(String::compareTo).orElse("");
		int days = Map.of("today", 1, "this_week", 7, "this_month", 30).getOrDefault(r.q("time", ""), 0);
		String since = days == 0 ? "" : LocalDate.parse(today).minusDays(days - 1).toString();
		String d = r.q("duration", "");
		List<Song> out = new ArrayList<>();
		for (Song s : songs)
			if (s.released.compareTo(since) >= 0 && (d.equals("short") ? s.seconds < 240 : d.equals("medium") ? s.seconds >= 240 && s.seconds <= 1200
					: d.equals("long") ? s.seconds > 1200 : true))
				out.add(s);
		String order = r.q("orderby", "relevance");
		if (order.equals("viewCount"))
			out.sort(Comparator.comparingLong((Song s) -> -s.views));
		else if (order.equals("published"))
			out.sort(Comparator.comparing((Song s) -> s.released).reversed());
		else if (order.equals("rating"))
			out.sort(Comparator.comparingDouble((Song s) -> -s.likes / (double) (s.likes + s.dislikes + 1)));
		return out;
	}

	static boolean videoFeed(StandInServer.Req r, String self, String title, List<Song> songs, Playlist pl) throws Exception {
		// Page size defaults to 10 and has no cap, here and in the other feeds; YouTube's GData v2
		// defaulted max-results to 25 and rejected values above 50.
		int start = r.qi("start-index", 1), max = r.qi("max-results", 10);
		StringBuilder b = new StringBuilder();
		int pos = start;
		for (Song s : Catalogue.page(songs, start, max))
			b.append(video(s, pl, pos++));
		return feed(r, self, pl == null ? "video" : "playlist", title, songs.size(), start, max, b);
	}

	static boolean comments(StandInServer.Req r, String self, String id) throws Exception {
		List<String[]> rows = new ArrayList<>();
		for (String[] c : Catalogue.table("comments"))
			if (c[0].equals(id))
				rows.add(c);
		if (r.q("orderby", "").equals("published"))
			rows.sort(Comparator.comparing((String[] c) -> c[2]).reversed());
		int start = r.qi("start-index", 1), max = r.qi("max-results", 10);
		StringBuilder b = new StringBuilder();
		for (String[] c : Catalogue.page(rows, start, max)) {
			String cid = Integer.toHexString(String.join("|", c).hashCode());
			b.append("<entry><id>tag:youtube.com,2008:video:").append(id).append(":comment:").append(cid).append("</id><published>").append(c[2])
					.append("</published><updated>").append(c[2]).append("</updated>").append(KIND).append("comment'/><title>")
					.append(x(c[3].length() > 20 ? c[3].substring(0, 20) + "..." : c[3])).append("</title><content>").append(x(c[3]))
					.append("</content><link rel='self' type='application/atom+xml' href='").append(API).append("/videos/").append(id)
					.append("/comments/").append(cid).append("'/>").append(author(c[1])).append("</entry>");
		}
		return feed(r, self, "comment", "Comments on " + id, rows.size(), start, max, b);
	}

	static boolean playlistFeed(StandInServer.Req r, String self, String title, List<Playlist> list) throws Exception {
		int start = r.qi("start-index", 1), max = r.qi("max-results", 10);
		StringBuilder b = new StringBuilder();
		for (Playlist pl : Catalogue.page(list, start, max))
			b.append(playlistLink(pl));
		return feed(r, self, "playlistLink", title, list.size(), start, max, b);
	}

	/** A feed with openSearch counts and a next link while more entries follow. */
	static boolean feed(StandInServer.Req r, String self, String kind, String title, int total, int start, int max, StringBuilder entries) throws Exception {
		StringBuilder b = new StringBuilder("<feed " + NS + "><id>").append(x(self)).append("</id><updated>").append(Instant.now())
				.append("</updated>").append(KIND).append(kind).append("'/><title type='text'>").append(x(title))
				.append("</title><author><name>YouTube</name><uri>http://www.youtube.com/</uri></author>")
				.append("<link rel='self' type='application/atom+xml' href='").append(x(pageUrl(r, self, start, max))).append("'/>");
		if (start + max <= total)
			b.append("<link rel='next' type='application/atom+xml' href='").append(x(pageUrl(r, self, start + max, max))).append("'/>");
		b.append("<openSearch:totalResults>").append(total).append("</openSearch:totalResults><openSearch:startIndex>").append(start)
				.append("</openSearch:startIndex><openSearch:itemsPerPage>").append(max).append("</openSearch:itemsPerPage>");
		return atom(r, 200, b.append(entries).append("</feed>").toString());
	}

	static String pageUrl(StandInServer.Req r, String self, int start, int max) {
		StringBuilder u = new StringBuilder(self).append("?start-index=").append(start).append("&max-results=").append(max);
		for (Map.Entry<String, String> e : r.query.entrySet())
			if (!e.getKey().equals("start-index") && !e.getKey().equals("max-results"))
				u.append('&').append(StandInServer.enc(e.getKey())).append('=').append(StandInServer.enc(e.getValue()));
		return u.toString();
	}

	/** A video entry; inside an owned playlist it has an edit link and a position. */
	static String video(Song s, Playlist pl, int position) {
		String id = s.videoId, date = s.released + "T00:00:00.000Z", title = x(s.artist + " - " + s.title);
		StringBuilder b = new StringBuilder("<entry><id>").append(pl == null ? "tag:youtube.com,2008:video:" + id : "tag:youtube.com,2008:playlist:" + pl.id + ":" + id)
				.append("</id><published>").append(date).append("</published><updated>").append(date).append("</updated>").append(KIND).append("video'/>")
				.append("<category scheme='http://gdata.youtube.com/schemas/2007/categories.cat' term='Music' label='Music'/><title>").append(title)
				.append("</title><content type='application/x-shockwave-flash' src='https://www.youtube.com/v/").append(id).append("?version=3'/>")
				.append("<link rel='alternate' type='text/html' href='https://www.youtube.com/watch?v=").append(id).append("'/>")
				.append("<link rel='http://gdata.youtube.com/schemas/2007#video.related' type='application/atom+xml' href='").append(API)
				.append("/videos/").append(id).append("/related'/><link rel='self' type='application/atom+xml' href='").append(API).append("/videos/")
				.append(id).append("'/>");
		if (pl != null && pl.owned)
			b.append("<link rel='edit' type='application/atom+xml' href='").append(API).append("/playlists/").append(pl.id).append('/').append(id).append("'/>");
		int comments = 0;
		for (String[] c : Catalogue.table("comments"))
			comments += c[0].equals(id) ? 1 : 0;
		b.append(author(s.user)).append("<yt:accessControl action='embed' permission='allowed'/><yt:accessControl action='syndicate' permission='allowed'/>")
				.append("<gd:comments><gd:feedLink rel='http://gdata.youtube.com/schemas/2007#comments' href='").append(API).append("/videos/").append(id)
				.append("/comments' countHint='").append(comments).append("'/></gd:comments><media:group>")
				.append("<media:category label='Music' scheme='http://gdata.youtube.com/schemas/2007/categories.cat'>Music</media:category>")
				.append("<media:content url='https://www.youtube.com/v/").append(id).append("?version=3' type='application/x-shockwave-flash' medium='video' isDefault='true' expression='full' duration='")
				.append(s.seconds).append("' yt:format='5'/><media:credit role='uploader' scheme='urn:youtube'>").append(s.user)
				.append("</media:credit><media:description type='plain'>").append(x(s.title + " by " + s.artist + ", from the album " + s.album + "."))
				.append("</media:description><media:keywords>").append(x(s.artist + ", " + s.title + ", " + s.genre)).append("</media:keywords>")
				.append("<media:player url='https://www.youtube.com/watch?v=").append(id).append("&amp;feature=youtube_gdata_player'/>")
				.append(thumbs("vi/" + id)).append("<media:title type='plain'>").append(title).append("</media:title><yt:duration seconds='")
				.append(s.seconds).append("'/><yt:uploaded>").append(date).append("</yt:uploaded><yt:videoid>").append(id).append("</yt:videoid></media:group>");
		if (pl != null)
			b.append("<yt:position>").append(position).append("</yt:position>");
		// favoriteCount is always 0 here, unlike YouTube, which gave each video's real count.
		return b.append("<yt:statistics favoriteCount='0' viewCount='").append(s.views).append("'/><yt:rating numDislikes='").append(s.dislikes)
				.append("' numLikes='").append(s.likes).append("'/></entry>").toString();
	}

	static String thumbs(String path) {
		return "<media:thumbnail url='https://i1.ytimg.com/" + path + "/default.jpg' height='90' width='120' yt:name='default'/>"
				+ "<media:thumbnail url='https://i1.ytimg.com/" + path + "/mqdefault.jpg' height='180' width='320' yt:name='mqdefault'/>";
	}

	static String author(String name) {
		return "<author><name>" + x(name) + "</name><uri>" + API + "/users/" + x(name) + "</uri></author>";
	}

	static String playlistLink(Playlist pl) {
		String self = API + "/users/" + pl.owner + "/playlists/" + pl.id, feed = API + "/playlists/" + pl.id;
		StringBuilder b = new StringBuilder("<entry><id>tag:youtube.com,2008:user:").append(pl.owner).append(":playlist:").append(pl.id)
				.append("</id><published>").append(pl.updated).append("</published><updated>").append(pl.updated).append("</updated>")
				.append(KIND).append("playlistLink'/><title>").append(x(pl.title)).append("</title><summary>").append(x(pl.summary))
				.append("</summary><content type='application/atom+xml;type=feed' src='").append(feed).append("'/>")
				.append("<link rel='alternate' type='text/html' href='https://www.youtube.com/playlist?list=").append(pl.id).append("'/>")
				.append("<link rel='self' type='application/atom+xml' href='").append(self).append("'/>");
		if (pl.owned)
			b.append("<link rel='edit' type='application/atom+xml' href='").append(self).append("'/>");
		return b.append(author(pl.owner)).append("<gd:feedLink rel='http://gdata.youtube.com/schemas/2007#playlist' href='").append(feed)
				.append("' countHint='").append(pl.videos.size()).append("'/><yt:countHint>").append(pl.videos.size()).append("</yt:countHint><media:group>")
				.append(thumbs(pl.videos.isEmpty() ? "vi/none" : "vi/" + pl.videos.get(0))).append("</media:group><yt:playlistId>").append(pl.id)
				.append("</yt:playlistId></entry>").toString();
	}

	static String subscription(String u) {
		Song s = Catalogue.where(t -> t.user, u).get(0);
		String uploads = API + "/users/" + u + "/uploads", self = API + "/users/" + user + "/subscriptions/s" + u;
		int n = Catalogue.where(t -> t.user, u).size();
		return "<entry><id>tag:youtube.com,2008:user:" + user + ":subscription:s" + u + "</id><updated>" + Instant.now() + "</updated>" + KIND
				+ "subscription'/><category scheme='http://gdata.youtube.com/schemas/2007/subscriptiontypes.cat' term='channel'/><title>Activity of: "
				+ x(s.artist) + "</title><content type='application/atom+xml;type=feed' src='" + uploads + "'/>"
				+ "<link rel='related' type='application/atom+xml' href='" + API + "/users/" + u + "'/>"
				+ "<link rel='http://gdata.youtube.com/schemas/2007#user.uploads' type='application/atom+xml' href='" + uploads + "'/>"
				+ "<link rel='self' type='application/atom+xml' href='" + self + "'/><link rel='edit' type='application/atom+xml' href='" + self + "'/>"
				+ author(user) + "<gd:feedLink rel='http://gdata.youtube.com/schemas/2007#user.uploads' href='" + uploads + "' countHint='" + n + "'/>"
				+ "<yt:countHint>" + n + "</yt:countHint><media:thumbnail url='https://i1.ytimg.com/i/" + u + "/1.jpg'/><yt:username>" + u
				+ "</yt:username></entry>";
	}

	static String channel(String u) {
		List<Song> songs = Catalogue.where(t -> t.user, u);
		long views = songs.stream().mapToLong(t -> t.views).sum();
		// The subscriber count is made up as views / 1000 (2,500,000 views give 2500); YouTube
		// reported real subscriber counts.
		return "<entry><id>tag:youtube.com,2008:channel:UC" + u + "</id><updated>" + Instant.now() + "</updated>" + KIND + "channel'/><title>"
				+ x(songs.get(0).artist) + "</title><summary>Official channel of " + x(songs.get(0).artist) + "</summary>"
				+ "<link rel='alternate' type='text/html' href='https://www.youtube.com/channel/UC" + u + "'/>"
				+ "<link rel='self' type='application/atom+xml' href='" + API + "/channels/UC" + u + "'/><author><name>" + x(songs.get(0).artist)
				+ "</name><uri>" + API + "/users/" + u + "</uri><yt:userId>" + u + "</yt:userId></author><yt:channelId>UC" + u
				+ "</yt:channelId><yt:channelStatistics subscriberCount='" + views / 1000 + "' viewCount='" + views + "'/>"
				+ "<gd:feedLink rel='http://gdata.youtube.com/schemas/2007#channel.content' href='" + API + "/users/" + u + "/uploads' countHint='"
				+ songs.size() + "'/><media:thumbnail url='https://i1.ytimg.com/i/" + u + "/1.jpg'/></entry>";
	}

	/** An entry as a document of its own (namespaces on the entry element). */
	static String single(String entry) {
		return "<entry " + NS + entry.substring("<entry".length());
	}

	static boolean atom(StandInServer.Req r, int code, String body) throws Exception {
		StandInServer.send(r.ex, code, "application/atom+xml", body.isEmpty() ? "" : "<?xml version='1.0' encoding='UTF-8'?>" + body);
		return true;
	}

	/** Text of the first element with that local name in a posted entry. */
	static String tag(String xml, String name) {
		Matcher m = Pattern.compile("<(?:atom:)?" + name + "(?:\\s[^>]*)?>([^<]*)<").matcher(xml);
		return m.find() ? m.group(1).replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'").replace("&amp;", "&") : "";
	}

	static String x(String s) {
		return Plists.xml(s);
	}
}
