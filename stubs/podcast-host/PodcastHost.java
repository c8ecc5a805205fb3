/*
 * STAND-IN for the podcasts' host, which can't be had here; it is not part of the app. A small HTTP server on
 * localhost that serves each podcast's RSS feed (the feeds the app's track arrays name), its cover and a short
 * audio file (a WAV tone) for each episode, plus the audio player's remote track.
 *
 * Start it with Java 17 (no build needed):  java stubs/podcast-host/PodcastHost.java [port]   (port 8765 by default)
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

public class PodcastHost {

    /** Each podcast: its path, title, description, author and number of episodes. */
    private static final String[][] PODCASTS = {
            {"podcast-one", "Podcast One", "A podcast of low tones.", "Ann Host", "3"},
            {"podcast-two", "Podcast Two", "A podcast of high tones.", "Bob Host", "2"}};

    private static final int SAMPLE_RATE = 8000;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> serve(exchange, "http://localhost:" + port));
        server.start();
        System.out.println("Stand-in podcast host on http://localhost:" + port + "/ (feeds: /podcast-one/feed.xml, "
                + "/podcast-two/feed.xml)");
    }

    private static void serve(HttpExchange exchange, String base) throws IOException {
        String[] path = exchange.getRequestURI().getPath().substring(1).split("/");
        byte[] body = null;
        String type = "audio/wav";
        if (path.length == 2 && path[0].equals("audio") && path[1].equals("remote-tone.wav")) {
            body = tone(330);
        }
        for (int p = 0; body == null && path.length == 2 && p < PODCASTS.length; p++) {
            String[] podcast = PODCASTS[p];
            int episodes = Integer.parseInt(podcast[4]);
            if (!podcast[0].equals(path[0])) {
                continue;
            }
            if (path[1].equals("cover.png")) {
                body = cover(p);
                type = "image/png";
            } else if (path[1].equals("feed.xml")) {
                body = feed(podcast, base + "/" + podcast[0]).getBytes(StandardCharsets.UTF_8);
                type = "application/rss+xml; charset=utf-8";
            }
            for (int e = 1; e <= episodes; e++) {
                if (path[1].equals("episode-" + e + ".wav")) {
                    body = tone(110 * (p + 1) * (e + 1));
                }
            }
        }
        if (body == null) {
            body = "Not found".getBytes(StandardCharsets.UTF_8);
            type = "text/plain";
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(type.equals("text/plain") ? 404 : 200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** The podcast's RSS feed: its newest episode first, one a day. */
    private static String feed(String[] podcast, String url) {
        StringBuilder rss = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\">\n<channel>\n");
        rss.append("<title>").append(podcast[1]).append("</title>\n<link>").append(url).append("/</link>\n")
                .append("<description>").append(podcast[2]).append("</description>\n<itunes:author>")
                .append(podcast[3]).append("</itunes:author>\n<image><url>").append(url)
                .append("/cover.png</url><title>").append(podcast[1]).append("</title></image>\n");
        ZonedDateTime first = ZonedDateTime.of(2020, 12, 16, 8, 0, 0, 0, ZoneOffset.UTC);
        for (int e = Integer.parseInt(podcast[4]); e >= 1; e--) {
            rss.append("<item>\n<title>Episode ").append(e).append("</title>\n<description>Episode ").append(e)
                    .append(" of ").append(podcast[1]).append(".</description>\n<pubDate>")
                    .append(DateTimeFormatter.RFC_1123_DATE_TIME.format(first.plusDays(e - 1)))
                    .append("</pubDate>\n<itunes:author>").append(podcast[3]).append("</itunes:author>\n")
                    .append("<itunes:duration>0:01</itunes:duration>\n<enclosure url=\"").append(url)
                    .append("/episode-").append(e).append(".wav\" length=\"").append(44 + SAMPLE_RATE)
                    .append("\" type=\"audio/wav\"/>\n</item>\n");
        }
        return rss.append("</channel>\n</rss>\n").toString();
    }

    /** The podcast's cover: a square of one colour. */
    private static byte[] cover(int podcast) throws IOException {
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(podcast == 0 ? Color.ORANGE : Color.CYAN);
        graphics.fillRect(0, 0, 64, 64);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }

    /** One second of a sine tone: a WAV file, 8 kHz, 8-bit mono. */
    private static byte[] tone(int frequency) {
        ByteArrayOutputStream wav = new ByteArrayOutputStream();
        wav.writeBytes("RIFF".getBytes(StandardCharsets.US_ASCII));
        writeInt(wav, 36 + SAMPLE_RATE, 4);
        wav.writeBytes("WAVEfmt ".getBytes(StandardCharsets.US_ASCII));
        writeInt(wav, 16, 4);
        writeInt(wav, 1, 2);
        writeInt(wav, 1, 2);
        writeInt(wav, SAMPLE_RATE, 4);
        writeInt(wav, SAMPLE_RATE, 4);
        writeInt(wav, 1, 2);
        writeInt(wav, 8, 2);
        wav.writeBytes("data".getBytes(StandardCharsets.US_ASCII));
        writeInt(wav, SAMPLE_RATE, 4);
        for (int i = 0; i < SAMPLE_RATE; i++) {
            wav.write((int) (128 + 100 * Math.sin(2 * Math.PI * frequency * i / SAMPLE_RATE)));
        }
        return wav.toByteArray();
    }

    private static void writeInt(ByteArrayOutputStream out, int value, int bytes) {
        for (int i = 0; i < bytes; i++) {
            out.write(value >> (8 * i));
        }
    }
}
