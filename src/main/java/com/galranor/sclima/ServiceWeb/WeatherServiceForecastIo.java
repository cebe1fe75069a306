/*
 * Fetches current, daily and hourly weather for a coordinate from the Forecast.io API and turns
 * each JSON response into ForecastItem objects. The constructor picks an API key at random from a
 * string-array resource and builds one Retrofit client with Gson parsing and RxJava Observables.
 * Each fetch method calls the same forecast path with a different exclude list and passes the
 * parsed envelope through filterWebServiceErrors. It then maps the envelope to items in a map step
 * that reads resources through the stored Context. The returned Observables are cold, so no
 * request goes out until a caller subscribes.
 */
package com.galranor.sclima.ServiceWeb;

import android.content.Context;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.Query;

import com.galranor.sclima.model.ForecastItem;
import com.galranor.sclima.R;

import rx.Observable;
import rx.functions.Func1;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class WeatherServiceForecastIo {
    private static final String TAG = WeatherServiceForecastIo.class.getSimpleName();
    private static final String WEB_SERVICE_BASE_URL = System.getProperty("sclima.forecastio.url", "https://api.forecast.io/");
    /**
     * Static and reassigned by every constructor, so all instances send whichever key the most
     * recent construction drew.
     */
    private static String APPID = "YOUR_FORECAST_IO_API_KEY";
    /**
     * Sent unchanged as the units query parameter on every request.
     */
    private static final String UNITS = "us";
    private final ForecastIoWebService mWebService;
    private final Context context;
    /**
     * Exclude list for the current-weather call; daily is deliberately kept because the mapping
     * reads sunrise and sunset from the first daily entry.
     */
    private static final String EXCLUDE1 = "minutely,hourly,alerts,flags";
    /**
     * Exclude list for the hourly call, which leaves only the hourly block in the response.
     */
    private static final String EXCLUDE2 = "currently,minutely,daily,alerts,flags";
    /**
     * Exclude list for the daily call, which leaves only the daily block in the response.
     */
    private static final String EXCLUDE3 = "currently,minutely,hourly,alerts,flags";

    public WeatherServiceForecastIo(Context context) {
        this.context = context;
        String[] forecast = context.getResources().getStringArray(R.array.forecast);
        // nextInt throws IllegalArgumentException if the resource array is empty; otherwise each
        // index from 0 to length-1 is equally likely.
        int rnd = new Random().nextInt(forecast.length);
        APPID = forecast[rnd];

        // Gson fills the private envelope classes from the response body, and the RxJava adapter
        // lets the interface methods return Observables.
        Retrofit restAdapter = new Retrofit.Builder()
                .baseUrl(WEB_SERVICE_BASE_URL)
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .build();
        mWebService = restAdapter.create(ForecastIoWebService.class);
    }
    /**
     * CURRENT WEATHER
     * */
    public Observable<ForecastItem> fetchCurrentWeather(double latitud, double longitud, final long idForecast, String idioma) {
        // filterWebServiceErrors here lets every envelope through, so any response Gson manages to
        // parse reaches the map; non-success HTTP responses surface as errors from the Retrofit
        // call itself.
        return mWebService.fetchCurrentWeather(APPID, latitud, longitud, UNITS, EXCLUDE1, idioma)
                .flatMap(new Func1<CurrentWeatherDataEnvelope, Observable<? extends CurrentWeatherDataEnvelope>>() {
                    @Override
                    public Observable<? extends CurrentWeatherDataEnvelope> call(CurrentWeatherDataEnvelope currentWeatherDataEnvelope) {
                        return currentWeatherDataEnvelope.filterWebServiceErrors();
                    }
                })
                .map(new Func1<CurrentWeatherDataEnvelope, ForecastItem>() {
                    @Override
                    public ForecastItem call(CurrentWeatherDataEnvelope currentWeatherData) {
                        // The server label is the first entry of the servidores resource array,
                        // and daily.data must hold at least one entry for get(0). Wind bearing
                        // gets 270 degrees added without wrapping, so 90 gives 360 and 180 gives
                        // 450. cloudCover is multiplied by 100, so 0.42 becomes 42.0.
                        return new ForecastItem(
                                idForecast,
                                context.getResources().getStringArray(R.array.servidores)[0],
                                currentWeatherData.longitude,
                                currentWeatherData.latitude,
                                "city",
                                currentWeatherData.currently.summary,
                                currentWeatherData.currently.icon,
                                currentWeatherData.currently.temperature,
                                0.0, //sin minima
                                currentWeatherData.currently.humidity,
                                currentWeatherData.currently.pressure,
                                currentWeatherData.currently.windSpeed,
                                currentWeatherData.currently.windBearing + 270d,
                                currentWeatherData.currently.apparentTemperature,
                                currentWeatherData.currently.precipIntensity,
                                currentWeatherData.currently.precipProbability,
                                currentWeatherData.currently.time,
                                currentWeatherData.currently.precipType,
                                currentWeatherData.daily.data.get(0).sunriseTime,
                                currentWeatherData.daily.data.get(0).sunsetTime,
                                currentWeatherData.currently.cloudCover*100
                        );
                    }
                });
    }

    public Observable<List<ForecastItem>> fetchDayWeather(double latitud, double longitud, final long idForecast, String idioma) {
        // Uses EXCLUDE3, so the parsed envelope carries only the daily block.
        return mWebService.fetchDayForecasts(APPID, latitud, longitud, UNITS, EXCLUDE3, idioma)
                .flatMap(new Func1<DailyWeatherListDataEnvelope, Observable<? extends DailyWeatherListDataEnvelope>>() {
                    @Override
                    public Observable<? extends DailyWeatherListDataEnvelope> call(DailyWeatherListDataEnvelope dailyWeatherListDataEnvelope) {
                        return dailyWeatherListDataEnvelope.filterWebServiceErrors();
                    }
                })
                .map(new Func1<DailyWeatherListDataEnvelope, List<ForecastItem>>() {
                    @Override
                    public List<ForecastItem> call(DailyWeatherListDataEnvelope dailyWeatherListData) {
                        // One item per entry of daily.data, in response order; location, wind
                        // direction, apparent temperature and precipitation get fixed
                        // placeholders, while sunrise, sunset and cloud cover (times 100) come
                        // from each day.
                        List<ForecastItem> daysWeather = new ArrayList<>();
                        for (DailyWeatherListDataEnvelope.Data day : dailyWeatherListData.daily.data) {
                            ForecastItem mFor = new ForecastItem(idForecast,
                                    "none", //server
                                    0.0, //longitude
                                    0.0, //latitude
                                    "city", //city
                                    day.summary, //description
                                    day.icon, //icon
                                    day.temperatureMin, //min
                                    day.temperatureMax, //max
                                    day.humidity, //humidity
                                    day.pressure, //pressure
                                    day.windSpeed, //win speed
                                    0.0, //win degres
                                    0.0, //apparent temperature
                                    "0", //precip intensity
                                    "0", //precip probability
                                    day.time, //time
                                    "precipType",//precipType
                                    day.sunriseTime,
                                    day.sunsetTime,
                                    day.cloudCover*100
                            );
                            daysWeather.add(mFor);
                        }
                        return daysWeather;
                    }
                });
    }

    public Observable<List<ForecastItem>> fetchHourWeather(double latitud, double longitud, final long idForecast, String idioma) {
        // Uses EXCLUDE2, so the parsed envelope carries only the hourly block.
        return mWebService.fetchHourForecasts(APPID, latitud, longitud, UNITS, EXCLUDE2, idioma)
                .flatMap(new Func1<HourlyWeatherListDataEnvelope, Observable<? extends HourlyWeatherListDataEnvelope>>() {
                    @Override
                    public Observable<? extends HourlyWeatherListDataEnvelope> call(HourlyWeatherListDataEnvelope hourlyWeatherListDataEnvelope) {
                        return hourlyWeatherListDataEnvelope.filterWebServiceErrors();
                    }
                })
                .map(new Func1<HourlyWeatherListDataEnvelope, List<ForecastItem>>() {
                    @Override
                    public List<ForecastItem> call(HourlyWeatherListDataEnvelope hourlyWeatherListData) {
                        List<ForecastItem> HoursWeather = new ArrayList<>();
                        // Counts the hours already added and limits how many go into the result.
                        int cont = 0;
                        for (HourlyWeatherListDataEnvelope.Data hour : hourlyWeatherListData.hourly.data) {
                            // An hourly entry has a single temperature, so it fills the min slot
                            // while max is 0.0; sunrise and sunset are 0 and cloud cover is scaled
                            // by 100.
                            ForecastItem mFor = new ForecastItem(idForecast,
                                    "none", //server
                                    0.0, //longitude
                                    0.0, //latitude
                                    "city", //city
                                    hour.summary, //description
                                    hour.icon, //icon
                                    hour.temperature, //min
                                    0.0, //max
                                    hour.humidity, //humidity
                                    hour.pressure, //pressure
                                    hour.windSpeed, //win speed
                                    0.0, //win degres
                                    0.0, //apparent temperature
                                    "0", //precip intensity
                                    "0", //precip probability
                                    hour.time, //time
                                    "precipType",//precipType
                                    0,
                                    0,
                                    hour.cloudCover*100
                            );
                            // The check runs before the increment, so entries are added while cont
                            // is 0 through 24, giving at most 25 items; a 26th entry is built and
                            // then dropped when the loop breaks.
                            if (cont > 24) break;
                            cont++;
                            HoursWeather.add(mFor);
                        }
                        return HoursWeather;
                    }
                });
    }


    /**
     * Retrofit interface whose three methods hit the same path, with the key as a path segment and
     * latitude and longitude joined by a comma. They differ only in the envelope type Gson builds
     * and the exclude value sent.
     */
    private interface ForecastIoWebService {

        @GET("/forecast/{appid}/{lat},{lon}")
        Observable<DailyWeatherListDataEnvelope> fetchDayForecasts(
                @Path("appid") String appId,
                @Path("lat") double latitude,
                @Path("lon") double longitude,
                @Query("units") String units,
                @Query("exclude") String exclude,
                @Query("lang") String lang
        );
        @GET("/forecast/{appid}/{lat},{lon}")
        Observable<HourlyWeatherListDataEnvelope> fetchHourForecasts(
                @Path("appid") String appId,
                @Path("lat") double latitude,
                @Path("lon") double longitude,
                @Query("units") String units,
                @Query("exclude") String exclude,
                @Query("lang") String lang
        );
        @GET("/forecast/{appid}/{lat},{lon}")
        Observable<CurrentWeatherDataEnvelope> fetchCurrentWeather(
                @Path("appid") String appId,
                @Path("lat") double latitude,
                @Path("lon") double longitude,
                @Query("units") String units,
                @Query("exclude") String exclude,
                @Query("lang") String lang
        );
    }

    /**
     * Base envelope whose filter emits the envelope itself unconditionally, giving every subclass
     * the same flatMap step; the raw Observable return type is accepted as an Observable of each
     * subclass through unchecked conversion.
     */
    private class WeatherDataEnvelope {
        public Observable filterWebServiceErrors() {
            return Observable.just(this);
        }
    }
    /**
     * Gson matches these field names to JSON keys by reflection, private fields included, and
     * skips keys that have no matching field.
     */
    private class CurrentWeatherDataEnvelope extends WeatherDataEnvelope {
        private double longitude;
        private double latitude;
        private Currently currently;
        private Daily daily;
        /**
         * Humidity, pressure, wind speed and the precipitation values are Strings, so Gson keeps
         * the text of the JSON value and passes it to ForecastItem as is.
         */
        class Currently {
            public long time;
            public String summary;
            public String icon;
            public String precipIntensity;
            public String precipProbability;
            public double temperature;
            public double apparentTemperature;
            public String humidity;
            public String pressure;
            public String windSpeed;
            public double windBearing;

            public double cloudCover;

            public String precipType;
        }
        class Daily {
            private String icon;
            private List<Data> data;
            private String sumary;
        }
        /**
         * Only sunrise and sunset are read from each daily entry in the current-weather response.
         */
        class Data {
            private long sunriseTime;
            private long sunsetTime;
        }
    }

    /**
     * Holds the daily block returned under EXCLUDE3; each Data entry becomes one day item.
     */
    private class DailyWeatherListDataEnvelope extends WeatherDataEnvelope {
        private Daily daily;
        class Daily {
            public ArrayList<Data> data;
        }
        class Data {
            public long time;
            public String summary;
            public String icon;

            public double temperatureMin;
            public double temperatureMax;

            public String humidity;
            public String pressure;
            public String windSpeed;

            public double cloudCover;

            private long sunriseTime;
            private long sunsetTime;
        }
    }
    /**
     * Holds the hourly block returned under EXCLUDE2; fetchHourWeather keeps at most 25 of its
     * Data entries.
     */
    private class HourlyWeatherListDataEnvelope extends WeatherDataEnvelope {
        private Hourly hourly;
        class Hourly {
            public ArrayList<Data> data;
        }
        class Data {
            public long time;
            public String summary;
            public String icon;

            public double temperature;
            public String humidity;
            public String pressure;
            public String windSpeed;

            public double cloudCover;
        }
    }
}
