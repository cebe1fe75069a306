/*
 * Checks that the two weather services turn the test server's JSON into ForecastItem objects for
 * current, hourly and daily data, and that failures reach onError. Every fetch goes through
 * fetched(), which reads the same request straight from the server before and after the service
 * call and repeats until both reads match. It then keeps that answer in the json field, so json
 * always holds the latest fetched() answer and the assertions that read it must follow that call.
 * Times are checked as Unix seconds within a day of the test's own clock.
 */
package com.galranor.sclima.ServiceWeb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.galranor.sclima.AppTest;
import com.galranor.sclima.model.ForecastItem;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.Callable;

import rx.Observable;

public class WeatherServicesTest extends AppTest {
    /**
     * String concatenation turns these into "40.4" and "-3.7", matching the server paths built
     * below.
     */
    private static final double LAT = 40.4, LON = -3.7;
    /**
     * In seconds, because the services return Unix seconds; assertNearNow compares against it.
     */
    private final long now = System.currentTimeMillis() / 1000;
    private JsonObject json;

    @Test
    public void forecastIoMapsCurrentHourlyAndDaily() throws Exception {
        WeatherServiceForecastIo service = new WeatherServiceForecastIo(RuntimeEnvironment.getApplication());
        // Each fetch sends a different exclude list; the current fetch keeps daily because sunrise
        // and sunset come from daily data[0].
        String at = "forecast/key/" + LAT + "," + LON + "?units=us&lang=en&exclude=";

        ForecastItem current = fetched(at + "minutely,hourly,alerts,flags",
                () -> service.fetchCurrentWeather(LAT, LON, 7, "en").toBlocking().single());
        JsonObject currently = json.getAsJsonObject("currently");
        JsonObject today = json.getAsJsonObject("daily").getAsJsonArray("data").get(0).getAsJsonObject();
        assertEquals("Forecast.io", current.getServer());
        // The id passed in (7) is carried onto the item unchanged.
        assertEquals(7, current.getId());
        assertEquals(currently.get("temperature").getAsDouble(), current.getTemperature(), 0);
        assertEquals(currently.get("apparentTemperature").getAsDouble(), current.getApparentTemperature(), 0);
        assertEquals(currently.get("summary").getAsString(), current.getSummary());
        assertEquals(currently.get("time").getAsLong(), current.getTime());
        assertEquals(today.get("sunriseTime").getAsLong(), current.getSunrise());
        assertEquals(today.get("sunsetTime").getAsLong(), current.getSunset());
        // cloudCover is a fraction and is stored as a percentage, e.g. 0.42 becomes 42.
        assertEquals(currently.get("cloudCover").getAsDouble() * 100, current.getCloudiness(), 1e-9);
        assertNearNow(current.getTime());

        List<ForecastItem> hours = fetched(at + "currently,minutely,daily,alerts,flags",
                () -> service.fetchHourWeather(LAT, LON, 7, "en").toBlocking().single());
        JsonArray hourly = json.getAsJsonObject("hourly").getAsJsonArray("data");
        // Forecast.io answers with 25 hourly entries and all of them are kept.
        assertEquals(25, hours.size());
        for (int i = 0; i < hours.size(); i++) {
            JsonObject hour = hourly.get(i).getAsJsonObject();
            assertEquals(hour.get("time").getAsLong(), hours.get(i).getTime());
            assertEquals(hour.get("temperature").getAsDouble(), hours.get(i).getTemperature(), 0);
            assertEquals(hour.get("cloudCover").getAsDouble() * 100, hours.get(i).getCloudiness(), 1e-9);
        }
        assertNearNow(hours.get(0).getTime());

        List<ForecastItem> days = fetched(at + "currently,minutely,hourly,alerts,flags",
                () -> service.fetchDayWeather(LAT, LON, 7, "en").toBlocking().single());
        JsonArray daily = json.getAsJsonObject("daily").getAsJsonArray("data");
        assertEquals(daily.size(), days.size());
        for (int i = 0; i < days.size(); i++) {
            JsonObject day = daily.get(i).getAsJsonObject();
            // For a day, getTemperature holds the minimum and getTemperatureMax the maximum.
            assertEquals(day.get("temperatureMin").getAsDouble(), days.get(i).getTemperature(), 0);
            assertEquals(day.get("temperatureMax").getAsDouble(), days.get(i).getTemperatureMax(), 0);
            assertEquals(day.get("sunriseTime").getAsLong(), days.get(i).getSunrise());
            assertEquals(day.get("sunsetTime").getAsLong(), days.get(i).getSunset());
            // Each day's time precedes its sunrise, which precedes its sunset.
            assertTrue(days.get(i).getTime() < days.get(i).getSunrise());
            assertTrue(days.get(i).getSunrise() < days.get(i).getSunset());
        }
        assertNearNow(days.get(0).getTime());
    }

    @Test
    public void openWeatherMapMapsCurrentHourlyAndDaily() throws Exception {
        WeatherServiceOpenWeatherMap service = new WeatherServiceOpenWeatherMap(RuntimeEnvironment.getApplication());
        String at = "?lat=" + LAT + "&lon=" + LON + "&lang=en";

        ForecastItem current = fetched("data/2.5/weather" + at,
                () -> service.fetchCurrentWeather(LAT, LON, 7, "en").toBlocking().single());
        assertEquals("OpenWeatherMap", current.getServer());
        assertEquals(json.get("name").getAsString(), current.getCity());
        assertEquals(json.getAsJsonObject("main").get("temp").getAsDouble(), current.getTemperature(), 0);
        assertEquals(json.getAsJsonObject("sys").get("sunrise").getAsLong(), current.getSunrise());
        assertEquals(json.getAsJsonObject("sys").get("sunset").getAsLong(), current.getSunset());
        // OpenWeatherMap's clouds.all is already a percentage and is not scaled.
        assertEquals(json.getAsJsonObject("clouds").get("all").getAsDouble(), current.getCloudiness(), 0);
        assertEquals(json.get("dt").getAsLong(), current.getTime());
        assertNearNow(current.getTime());

        List<ForecastItem> hours = fetched("data/2.5/forecast" + at + "&cnt=12",
                () -> service.fetchHourWeather(LAT, LON, 7, "en").toBlocking().single());
        JsonArray list = json.getAsJsonArray("list");
        assertEquals(12, hours.size());
        for (int i = 0; i < hours.size(); i++) {
            JsonObject hour = list.get(i).getAsJsonObject();
            assertEquals(hour.get("dt").getAsLong(), hours.get(i).getTime());
            assertEquals(hour.getAsJsonObject("main").get("temp").getAsDouble(), hours.get(i).getTemperature(), 0);
            assertTrue(hours.get(i).getCloudiness() >= 0 && hours.get(i).getCloudiness() <= 100);
        }
        assertNearNow(hours.get(0).getTime());

        List<ForecastItem> days = fetched("data/2.5/forecast/daily" + at + "&cnt=8",
                () -> service.fetchDayWeather(LAT, LON, 7, "en").toBlocking().single());
        list = json.getAsJsonArray("list");
        assertEquals(8, days.size());
        for (int i = 0; i < days.size(); i++) {
            JsonObject temp = list.get(i).getAsJsonObject().getAsJsonObject("temp");
            assertEquals(temp.get("min").getAsDouble(), days.get(i).getTemperature(), 0);
            assertEquals(temp.get("max").getAsDouble(), days.get(i).getTemperatureMax(), 0);
            // In the daily list, clouds is a plain number rather than an object.
            assertEquals(list.get(i).getAsJsonObject().get("clouds").getAsDouble(), days.get(i).getCloudiness(), 0);
        }
        assertNearNow(days.get(0).getTime());
    }

    @Test
    public void serverErrorsReachOnError() {
        WeatherServiceOpenWeatherMap owm = new WeatherServiceOpenWeatherMap(RuntimeEnvironment.getApplication());
        // With this cod in the answer, all three OpenWeatherMap fetches fail with
        // org.apache.http.HttpException, not the retrofit type.
        SERVER.setOpenWeatherMapCod(404);
        assertTrue(error(owm.fetchCurrentWeather(LAT, LON, 1, "en")) instanceof org.apache.http.HttpException);
        assertTrue(error(owm.fetchHourWeather(LAT, LON, 1, "en")) instanceof org.apache.http.HttpException);
        assertTrue(error(owm.fetchDayWeather(LAT, LON, 1, "en")) instanceof org.apache.http.HttpException);

        // A 503 reaches both services as retrofit's HttpException carrying the code, even while
        // the OpenWeatherMap cod is still set.
        SERVER.setStatus(503);
        Throwable http = error(new WeatherServiceForecastIo(RuntimeEnvironment.getApplication())
                .fetchCurrentWeather(LAT, LON, 1, "en"));
        assertTrue(http instanceof retrofit2.adapter.rxjava.HttpException);
        assertEquals(503, ((retrofit2.adapter.rxjava.HttpException) http).code());
        assertTrue(error(owm.fetchCurrentWeather(LAT, LON, 1, "en")) instanceof retrofit2.adapter.rxjava.HttpException);
    }

    /** What reaches the subscriber's onError (null if the observable completes). */
    private static Throwable error(Observable<?> observable) {
        // A one-slot array, because the lambda cannot assign a local variable.
        Throwable[] error = new Throwable[1];
        // toBlocking().subscribe returns only after completion or error, so error[0] is final when
        // it is read.
        observable.toBlocking().subscribe(value -> { }, e -> error[0] = e);
        return error[0];
    }

    /**
     * Runs the service's fetch between two identical server answers for the same request (so the hour
     * didn't turn meanwhile) and keeps that answer in {@link #json}.
     */
    private <T> T fetched(String request, Callable<T> fetch) throws Exception {
        // Repeats when the two reads differ, since the answer may have changed during the fetch;
        // the compare is exact string equality.
        while (true) {
            String before = get(request);
            T result = fetch.call();
            if (before.equals(get(request))) {
                json = JsonParser.parseString(before).getAsJsonObject();
                return result;
            }
        }
    }

    private static String get(String request) throws Exception {
        // Each read opens its own connection; the stream is closed by try-with-resources.
        HttpURLConnection connection = (HttpURLConnection) new URL(SERVER.url() + request).openConnection();
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Seconds (not milliseconds) within a day of the clock. */
    private void assertNearNow(long seconds) {
        // 86,400 seconds is one day; a millisecond value would be about 1000 times too large and
        // fail.
        assertTrue(seconds + " is not near " + now, Math.abs(seconds - now) < 86400);
    }
}
