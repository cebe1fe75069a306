// Stand-in for the two weather servers the app calls, api.forecast.io and api.openweathermap.org,
// which these machines can't reach. A small HTTP server on a loopback port answers their requests
// (the paths and query parameters of WeatherServiceForecastIo and WeatherServiceOpenWeatherMap) in
// their JSON shapes, with values computed from the request (coordinates, units, count, language)
// and the clock; it holds no stored bodies. Point the system properties sclima.forecastio.url and
// sclima.openweathermap.url at url() before the services are loaded.
package weatherserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringJoiner;
import java.util.concurrent.atomic.AtomicInteger;

public class WeatherServer {
    // Conditions by kind: 0 clear, 1 partly cloudy, 2 overcast, 3 rain, 4 snow; [0] English, [1] Spanish.
    private static final String[][] SUMMARY = {
            {"Clear", "Partly Cloudy", "Overcast", "Rain", "Snow"},
            {"Despejado", "Parcialmente nublado", "Nublado", "Lluvia", "Nieve"}};
    private static final String[][] DESCRIPTION = {
            {"clear sky", "scattered clouds", "overcast clouds", "light rain", "light snow"},
            {"cielo claro", "nubes dispersas", "nubes", "lluvia ligera", "nevada ligera"}};
    private static final String[] FIO_ICON = {"clear-", "partly-cloudy-", "cloudy", "rain", "snow"};
    private static final String[] OWM_ICON = {"01", "03", "04", "10", "13"};

    private final HttpServer server;
    private final AtomicInteger requests = new AtomicInteger();
    private volatile int status = 200, cod = 200;

    public WeatherServer() {
        try {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        server.createContext("/", this::handle);
    }

    public WeatherServer start() { server.start(); return this; }

    /** The base URL, with a trailing slash, e.g. http://127.0.0.1:PORT/ */
    public String url() { return "http://127.0.0.1:" + server.getAddress().getPort() + "/"; }

    public void stop() { server.stop(0); }

    /** Every following answer gets this HTTP status and an empty JSON body; 200 answers normally again. */
    public void setStatus(int status) { this.status = status; }

    /** OpenWeatherMap answers carry this "cod" (HTTP stays 200); anything but 200 is a body with only cod and message. */
    public void setOpenWeatherMapCod(int cod) { this.cod = cod; }

    public int requestCount() { return requests.get(); }

    private void handle(HttpExchange ex) throws IOException {
        requests.incrementAndGet();
        int code = 200;
        String body, path = ex.getRequestURI().getPath();
        boolean get = ex.getRequestMethod().equals("GET");
        try {
            Map<String, String> q = new HashMap<>();
            String raw = ex.getRequestURI().getRawQuery();
            for (String p : raw == null ? new String[0] : raw.split("&")) {
                String[] kv = p.split("=", 2);
                q.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
            if (status != 200) {
                code = status;
                body = "{}";
            } else if (get && path.matches("/forecast/[^/]+/[^/,]+,[^/,]+")) {
                body = forecastIo(path.substring(path.lastIndexOf('/') + 1).split(","), q);
            } else if (get && path.matches("/data/2\\.5/(weather|forecast|forecast/daily)")) {
                body = openWeatherMap(path.substring(10), q);
            } else {
                code = 404;
                body = "{\"error\":\"not found\"}";
            }
        } catch (RuntimeException e) {
            code = 400;
            body = "{\"error\":\"bad request\"}";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** GET /forecast/{key}/{lat},{lon}?units=us|si|ca|uk2&exclude=currently,hourly,daily,...&lang=en|es */
    private static String forecastIo(String[] latLon, Map<String, String> q) {
        double lat = Double.parseDouble(latLon[0]), lon = Double.parseDouble(latLon[1]);
        String units = q.getOrDefault("units", "us");
        List<String> exclude = Arrays.asList(q.getOrDefault("exclude", "").split(","));
        int lang = lang(q.get("lang"));
        long now = now(), noon = new W(lat, lon, now).midnight + 43200;
        StringJoiner json = new StringJoiner(",", "{", "}");
        // Only the coordinates and the blocks are written, while forecast.io also sends timezone
        // and offset, and flags and minutely unless they are excluded.
        json.add(fmt("\"latitude\":%.4f,\"longitude\":%.4f", lat, lon));
        if (!exclude.contains("currently")) json.add("\"currently\":" + fioPoint(new W(lat, lon, now), units, lang, false));
        if (!exclude.contains("hourly")) {
            StringJoiner data = new StringJoiner(",", "[", "]");
            for (int i = 0; i < 49; i++) data.add(fioPoint(new W(lat, lon, now + i * 3600L), units, lang, false));
            json.add(fioBlock("hourly", new W(lat, lon, now), lang, data));
        }
        if (!exclude.contains("daily")) {
            StringJoiner data = new StringJoiner(",", "[", "]");
            for (int i = 0; i < 8; i++) data.add(fioPoint(new W(lat, lon, noon + i * 86400L), units, lang, true));
            json.add(fioBlock("daily", new W(lat, lon, noon), lang, data));
        }
        return json.toString();
    }

    private static String fioBlock(String name, W w, int lang, StringJoiner data) {
        return fmt("\"%s\":{\"summary\":\"%s\",\"icon\":\"%s\",\"data\":%s}", name, SUMMARY[lang][w.kind], fioIcon(w, name.equals("daily")), data);
    }

    private static String fioIcon(W w, boolean daily) {
        return FIO_ICON[w.kind] + (w.kind > 1 ? "" : daily || w.day ? "day" : "night");
    }

    /** A data point; "us" and "uk2" give mph, "ca" km/h, others m/s; "us" gives °F and inches, others °C and mm. */
    private static String fioPoint(W w, String units, int lang, boolean daily) {
        boolean us = units.equals("us");
        double windFactor = us || units.equals("uk2") ? 2.23694 : units.equals("ca") ? 3.6 : 1;
        String temps = daily
                ? fmt("\"sunriseTime\":%d,\"sunsetTime\":%d,\"temperatureMin\":%.2f,\"temperatureMax\":%.2f",
                        w.sunrise, w.sunset, degrees(w.mean - 5, us), degrees(w.mean + 5, us))
                : fmt("\"temperature\":%.2f,\"apparentTemperature\":%.2f", degrees(w.temp, us), degrees(w.feels, us));
        String type = w.rain > 0 ? "\"precipType\":\"" + (w.kind == 4 ? "snow" : "rain") + "\"," : "";
        return fmt("{\"time\":%d,\"summary\":\"%s\",\"icon\":\"%s\",%s,\"precipIntensity\":%.4f,\"precipProbability\":%.2f,%s"
                        + "\"humidity\":%.2f,\"pressure\":%.1f,\"windSpeed\":%.2f,\"windBearing\":%.0f,\"cloudCover\":%.2f}",
                daily ? w.midnight : w.t, SUMMARY[lang][w.kind], fioIcon(w, daily), temps, w.rain / (us ? 25.4 : 1), w.prob,
                type, w.hum, w.pres, w.wind * windFactor, w.deg, w.cloud);
    }

    private static double degrees(double celsius, boolean fahrenheit) {
        return fahrenheit ? celsius * 9 / 5 + 32 : celsius;
    }

    /** GET /data/2.5/{weather|forecast|forecast/daily}?lat=..&lon=..[&cnt=..]&appid=..&lang=..; temperatures in kelvin. */
    private String openWeatherMap(String what, Map<String, String> q) {
        // The appid and units parameters are never read, so any key passes and temperatures are
        // always in kelvin, unlike OpenWeatherMap, which rejects an unknown appid and honours
        // units=metric or imperial.
        double lat = Double.parseDouble(q.get("lat")), lon = Double.parseDouble(q.get("lon"));
        // The error goes out with HTTP 200, while OpenWeatherMap also sets the HTTP status, for
        // example 401 for an unknown appid.
        if (cod != 200) return fmt("{\"cod\":%d,\"message\":\"error %d\"}", cod, cod);
        int lang = lang(q.get("lang"));
        String city = fmt("\"city\":{\"name\":\"%s\",\"coord\":{\"lat\":%.4f,\"lon\":%.4f}}", place(lat, lon), lat, lon);
        long now = now();
        int cnt = count(q.get("cnt"), what.equals("forecast") ? 40 : 7, what.equals("forecast") ? 40 : 16);
        StringJoiner list = new StringJoiner(",", "[", "]");
        if (what.equals("weather")) {
            W w = new W(lat, lon, now);
            return fmt("{\"coord\":{\"lon\":%.4f,\"lat\":%.4f},\"weather\":[%s],\"main\":{\"temp\":%.2f,\"feels_like\":%.2f,"
                            + "\"pressure\":%.0f,\"humidity\":%.0f},\"wind\":{\"speed\":%.2f,\"deg\":%.0f},\"clouds\":{\"all\":%.0f},"
                            + "\"dt\":%d,\"sys\":{\"sunrise\":%d,\"sunset\":%d},\"name\":\"%s\",\"cod\":200}",
                    lon, lat, owmWeather(w, lang), w.temp + 273.15, w.feels + 273.15, w.pres, w.hum * 100, w.wind, w.deg,
                    w.cloud * 100, w.t, w.sunrise, w.sunset, place(lat, lon));
        } else if (what.equals("forecast")) { // every 3 hours from the next 3-hour mark
            for (int i = 0; i < cnt; i++) {
                W w = new W(lat, lon, (now / 10800 + 1 + i) * 10800);
                list.add(fmt("{\"dt\":%d,\"main\":{\"temp\":%.2f,\"pressure\":%.0f,\"humidity\":%.0f},\"weather\":[%s],"
                                + "\"clouds\":{\"all\":%.0f},\"wind\":{\"speed\":%.2f,\"deg\":%.0f}}",
                        w.t, w.temp + 273.15, w.pres, w.hum * 100, owmWeather(w, lang), w.cloud * 100, w.wind, w.deg));
            }
        } else { // forecast/daily: one entry per day at noon, starting today
            for (int i = 0; i < cnt; i++) {
                W w = new W(lat, lon, new W(lat, lon, now).midnight + 43200 + i * 86400L);
                list.add(fmt("{\"dt\":%d,\"sunrise\":%d,\"sunset\":%d,\"temp\":{\"day\":%.2f,\"min\":%.2f,\"max\":%.2f},"
                                + "\"pressure\":%.0f,\"humidity\":%.0f,\"weather\":[%s],\"speed\":%.2f,\"deg\":%.0f,\"clouds\":%.0f}",
                        w.t, w.sunrise, w.sunset, w.temp + 273.15, w.mean - 5 + 273.15, w.mean + 5 + 273.15, w.pres,
                        w.hum * 100, owmWeather(w, lang), w.wind, w.deg, w.cloud * 100));
            }
        }
        return fmt("{\"cod\":200,\"cnt\":%d,\"list\":%s,%s}", cnt, list, city);
    }

    private static String owmWeather(W w, int lang) {
        return fmt("{\"description\":\"%s\",\"icon\":\"%s%s\"}", DESCRIPTION[lang][w.kind], OWM_ICON[w.kind], w.day ? "d" : "n");
    }

    private static String place(double lat, double lon) {
        return fmt("%.2f%s %.2f%s", Math.abs(lat), lat < 0 ? "S" : "N", Math.abs(lon), lon < 0 ? "W" : "E");
    }

    private static int count(String cnt, int byDefault, int max) {
        return cnt == null ? byDefault : Math.max(1, Math.min(max, Integer.parseInt(cnt)));
    }

    private static int lang(String lang) {
        // Any language that does not start with es gets English, while both services translate
        // into many more languages.
        return lang != null && lang.toLowerCase(Locale.ROOT).startsWith("es") ? 1 : 0;
    }

    private static long now() {
        // The time is cut down to the whole hour, so forecast.io's currently.time falls on the
        // hour and not at the moment of the request, as the service gives it.
        return System.currentTimeMillis() / 1000 / 3600 * 3600;
    }

    private static String fmt(String format, Object... args) {
        return String.format(Locale.ROOT, format, args);
    }

    /** The weather at a place and a time (unix seconds), in °C, m/s, hPa, fractions and mm/h. */
    private static final class W {
        final long t, midnight, sunrise, sunset; // midnight of the day, in the zone of whole hours nearest lon
        final double mean, temp, feels, cloud, hum, pres, wind, deg, rain, prob;
        final int kind;
        final boolean day;

        W(double lat, double lon, long t) {
            this.t = t;
            long zone = Math.round(lon / 15) * 3600, localDay = Math.floorDiv(t + zone, 86400);
            double hour = (t + lon * 240 - localDay * 86400) / 3600.0; // solar time at lon
            int dayOfYear = LocalDate.ofEpochDay(localDay).getDayOfYear();
            midnight = localDay * 86400 - zone;
            long noon = (long) (localDay * 86400 + 43200 - lon * 240);
            double declination = Math.toRadians(-23.44 * Math.cos(2 * Math.PI * (dayOfYear + 10) / 365));
            double cosH = -Math.tan(Math.toRadians(lat)) * Math.tan(declination);
            long halfDay = (long) (Math.acos(Math.max(-1, Math.min(1, cosH))) / Math.PI * 43200);
            sunrise = noon - halfDay;
            sunset = noon + halfDay;
            day = t >= sunrise && t < sunset;
            mean = 27 - 0.4 * Math.abs(lat) - 15 * lat / 90 * Math.cos(2 * Math.PI * (dayOfYear - 15) / 365);
            temp = mean + 5 * Math.sin(2 * Math.PI * (hour - 9) / 24); // coolest at 03:00, warmest at 15:00
            cloud = Math.round(50 + 50 * Math.sin(lat * 0.7 + lon * 0.3 + t / 3600.0 / 7)) / 100.0;
            hum = Math.round(45 + 50 * cloud) / 100.0;
            pres = 1028 - 25 * cloud;
            wind = 2 + 8 * Math.abs(Math.sin(lon * 0.5 + t / 3600.0 / 11));
            deg = ((lat * 7 + lon * 3 + t / 3600.0 * 5) % 360 + 360) % 360;
            feels = temp < 10 ? temp - 0.7 * wind : temp + 4 * (hum - 0.5);
            rain = cloud > 0.8 ? (cloud - 0.8) * 10 : 0;
            prob = Math.min(1, Math.max(0, (cloud - 0.6) * 2.5));
            kind = cloud < 0.2 ? 0 : cloud < 0.5 ? 1 : cloud < 0.8 ? 2 : temp <= 0 ? 4 : 3;
        }
    }
}
