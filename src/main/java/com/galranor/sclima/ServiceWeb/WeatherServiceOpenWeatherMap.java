/*
 * Fetches current weather, a daily forecast and a multi-hour forecast for a coordinate from the
 * OpenWeatherMap API and converts the JSON into ForecastItem objects. The constructor draws an API
 * key at random from a string-array resource and builds a Retrofit client that parses with Gson
 * and returns RxJava Observables. Each fetch method issues its request and uses
 * filterWebServiceErrors to reject any envelope whose cod field is not 200. It then maps the
 * remaining envelopes to items, reading resources through the stored Context. Nothing is requested
 * until a caller subscribes.
 */
package com.galranor.sclima.ServiceWeb;

import android.content.Context;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.GET;
import retrofit2.http.Query;

import com.galranor.sclima.model.ForecastItem;
import com.galranor.sclima.R;
import com.google.gson.annotations.SerializedName;

import rx.Observable;
import rx.functions.Func1;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.apache.http.HttpException;

public class WeatherServiceOpenWeatherMap {
    private static final String TAG = WeatherServiceOpenWeatherMap.class.getSimpleName();

    private static final String WEB_SERVICE_BASE_URL = System.getProperty("sclima.openweathermap.url", "http://api.openweathermap.org/");
    /**
     * Static and overwritten by each constructor, so every instance uses the key chosen by the
     * latest construction.
     */
    private static String APPID = "YOUR_OPENWEATHERMAP_API_KEY";
    /**
     * Sent as cnt on the daily request, asking for 8 entries.
     */
    private static final int DAYS = 8;
    /**
     * Sent as cnt on the hourly request; the item list has as many entries as the response lists,
     * since no cap is applied locally.
     */
    private static final int HOURS = 12;
    private final OpenWeatherMapWebService mWebService;
    private final Context context;


    public WeatherServiceOpenWeatherMap(Context context) {
        this.context = context;
        String[] openWeatherMap = context.getResources().getStringArray(R.array.openweathermap);
        // Throws IllegalArgumentException when the resource array is empty; otherwise any index is
        // equally likely.
        int rnd = new Random().nextInt(openWeatherMap.length);
        APPID = openWeatherMap[rnd];

        // Gson builds the private envelope classes, and the RxJava adapter wraps each call in an
        // Observable.
        Retrofit restAdapter = new Retrofit.Builder()
                .baseUrl(WEB_SERVICE_BASE_URL)
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .build();
        mWebService = restAdapter.create(OpenWeatherMapWebService.class);
    }
    /**
     * CURRENT WEATHER
     * */
    public Observable<ForecastItem> fetchCurrentWeather(double latitud, double longitud, final long idForecast, String idioma) {
        // The key and language travel as query parameters beside the coordinates; the fixed
        // unit=metric comes from the @GET path itself.
        return mWebService.fetchCurrentWeather(latitud, longitud, APPID, idioma)
                .flatMap(new Func1<CurrentWeatherDataEnvelope, Observable<? extends CurrentWeatherDataEnvelope>>() {
                    @Override
                    public Observable<? extends CurrentWeatherDataEnvelope> call(CurrentWeatherDataEnvelope currentWeatherDataEnvelope) {
                        // A response whose cod is not 200 becomes an error here, so the map below
                        // never runs for it.
                        return currentWeatherDataEnvelope.filterWebServiceErrors();
                    }
                })
                .map(new Func1<CurrentWeatherDataEnvelope, ForecastItem>() {
                    @Override
                    public ForecastItem call(CurrentWeatherDataEnvelope currentWeatherData) {
                        // The server label is the second servidores entry, and the weather array
                        // must have at least one element. Wind direction gets 180 degrees added
                        // without wrapping, so 200 gives 380. Cloudiness is passed as received,
                        // with no scaling.
                        return new ForecastItem(
                                idForecast,
                                context.getResources().getStringArray(R.array.servidores)[1], //SERVER
                                currentWeatherData.coord.lon, //LONGITUD
                                currentWeatherData.coord.lat, //LATITUD
                                currentWeatherData.city, //CITY
                                currentWeatherData.weather.get(0).sumary, //DESCRIPTION
                                currentWeatherData.weather.get(0).icon, //ICON
                                currentWeatherData.main.temperature, //TEMPERATURE
                                0.0, //TEMPERATURE MIN
                                currentWeatherData.main.humidity, //HUMIDITY
                                currentWeatherData.main.pressure, //PRESSURE
                                currentWeatherData.wind.windspeed, //WIND SPEED
                                currentWeatherData.wind.deg + 180d, //WIND DIRECTION
                                0.0, //APPARENT TEMPERATURE
                                "0", //PRECIP INTENSITY
                                "0", //PRECIP PROBABILITY
                                currentWeatherData.time, //TIME
                                "", //PRECIP TYPE
                                currentWeatherData.sys.sunrise,
                                currentWeatherData.sys.sunset,
                                currentWeatherData.clouds.cloudiness
                        );
                    }
                });
    }

    public Observable<List<ForecastItem>> fetchDayWeather(double latitud, double longitud, final long idForecast, String idioma) {
        // Asks for DAYS entries; each list element becomes one item, in response order.
        return mWebService.fetchDayForecasts(latitud, longitud, DAYS, APPID, idioma)
                .flatMap(new Func1<DailyWeatherListDataEnvelope, Observable<? extends DailyWeatherListDataEnvelope>>() {
                    @Override
                    public Observable<? extends DailyWeatherListDataEnvelope> call(DailyWeatherListDataEnvelope dailyWeatherListDataEnvelope) {
                        return dailyWeatherListDataEnvelope.filterWebServiceErrors();
                    }
                })
                .map(new Func1<DailyWeatherListDataEnvelope, List<ForecastItem>>() {
                    @Override
                    public List<ForecastItem> call(DailyWeatherListDataEnvelope dailyWeatherListData) {
                        // For each day, the item takes the first weather element's description and
                        // icon, min and max from temp, and the clouds number straight from the
                        // entry; location, wind direction and sun times are placeholders or 0.
                        List<ForecastItem> daysWeather = new ArrayList<>();
                        for (DailyWeatherListDataEnvelope.List day : dailyWeatherListData.list) {
                            ForecastItem mFor = new ForecastItem(idForecast,
                                    "none", //server
                                    0.0, //longitude
                                    0.0, //latitude
                                    "city", //city
                                    day.weather.get(0).sumary, //description
                                    day.weather.get(0).icon, //icon
                                    day.temp.min, //min
                                    day.temp.max, //max
                                    day.humidity, //humidity
                                    day.pressure, //pressure
                                    day.windspeed, //win speed
                                    0.0, //win degres
                                    0.0, //apparent temperature
                                    "0", //precip intensity
                                    "0", //precip probability
                                    day.time, //time
                                    "precipType",//precipType
                                    0,
                                    0,
                                    day.cloudiness
                            );
                            daysWeather.add(mFor);
                        }
                        return daysWeather;
                    }
                });
    }

    /**
     * Same flow as fetchDayWeather, but against the forecast path and with the hourly envelope
     * type.
     */
    public Observable<List<ForecastItem>> fetchHourWeather(double latitud, double longitud, final long idForecast, String idioma) {
        // Requests HOURS entries, each mapped to one item.
        return mWebService.fetchHourForecasts(latitud, longitud, HOURS, APPID, idioma)
                .flatMap(new Func1<HourlyWeatherListDataEnvelope, Observable<? extends HourlyWeatherListDataEnvelope>>() {
                    @Override
                    public Observable<? extends HourlyWeatherListDataEnvelope> call(HourlyWeatherListDataEnvelope hourlyWeatherListDataEnvelope) {
                        return hourlyWeatherListDataEnvelope.filterWebServiceErrors();
                    }
                })
                .map(new Func1<HourlyWeatherListDataEnvelope, List<ForecastItem>>() {
                    @Override
                    public List<ForecastItem> call(HourlyWeatherListDataEnvelope hourlyWeatherListData) {
                        // Each entry's temperature fills the min slot with max at 0.0; humidity,
                        // pressure, wind speed and clouds come from nested objects, unlike in the
                        // daily entries.
                        List<ForecastItem> HoursWeather = new ArrayList<>();
                        for (HourlyWeatherListDataEnvelope.List hour : hourlyWeatherListData.list) {
                            ForecastItem mFor = new ForecastItem(idForecast,
                                    "none", //server
                                    0.0, //longitude
                                    0.0, //latitude
                                    "city", //city
                                    hour.weather.get(0).description, //description
                                    hour.weather.get(0).icon, //icon
                                    hour.main.temperature, //min
                                    0.0, //max
                                    hour.main.humidity, //humidity
                                    hour.main.pressure, //pressure
                                    hour.wind.windspeed, //win speed
                                    0.0, //win degres
                                    0.0, //apparent temperature
                                    "0", //precip intensity
                                    "0", //precip probability
                                    hour.time, //time
                                    "precipType",//precipType
                                    0,
                                    0,
                                    hour.clouds.cloudiness
                            );
                            HoursWeather.add(mFor);
                        }
                        return HoursWeather;
                    }
                });
    }

    /**
     * Retrofit interface; unit=metric is written into each path, and Retrofit appends the
     * annotated query parameters after it.
     */
    private interface OpenWeatherMapWebService {
        @GET("/data/2.5/weather?unit=metric")
        Observable<CurrentWeatherDataEnvelope> fetchCurrentWeather(
                @Query("lat") double latitude,
                @Query("lon") double longitude,
                @Query("appid") String appId,
                @Query("lang") String lang
        );

        @GET("/data/2.5/forecast/daily?unit=metric")
        Observable<DailyWeatherListDataEnvelope> fetchDayForecasts(
                @Query("lat") double latitude,
                @Query("lon") double longitude,
                @Query("cnt") int numDays,
                @Query("appid") String appId,
                @Query("lang") String lang
        );

        @GET("/data/2.5/forecast?unit=metric")
        Observable<HourlyWeatherListDataEnvelope> fetchHourForecasts(
                @Query("lat") double latitude,
                @Query("lon") double longitude,
                @Query("cnt") int numHours,
                @Query("appid") String appId,
                @Query("lang") String lang
        );
    }

    /**
     * Shared base for the three response envelopes, holding the status code that decides whether a
     * response reaches its mapping.
     */
    private class WeatherDataEnvelope {
        /**
         * Reads the JSON key cod; if the key is absent the field stays 0 and the response is
         * treated as a failure.
         */
        @SerializedName("cod")
        private int httpCode;

        /**
         * Emits the envelope itself on 200 and an HttpException error otherwise; the raw
         * Observable type lets each subclass's flatMap accept the result as its own type.
         */
        public Observable filterWebServiceErrors() {
            if (httpCode == 200)
                return Observable.just(this);
            else return Observable.error(new HttpException("There was a problem fetching the weather data."));
        }
    }

    private class CurrentWeatherDataEnvelope extends WeatherDataEnvelope {
        private Coord coord;
        class Coord {
            public double lon;
            public double lat;
        }
        private ArrayList<Weather> weather;
        class Weather {
            @SerializedName("description")
            public String sumary;
            public String icon;
        }
        private Main main;
        /**
         * Humidity and pressure are Strings, so the text of the JSON value is kept and passed to
         * ForecastItem unchanged.
         */
        class Main {
            @SerializedName("temp")
            public double temperature;
            public String humidity;
            public String pressure;
        }
        private Wind wind;
        class Wind {
            @SerializedName("speed")
            public String windspeed;
            public double deg;
        }
        private Clouds clouds;
        /**
         * Cloud cover sits inside the clouds object under the key all.
         */
        class Clouds {
            @SerializedName("all")
            private double cloudiness;
        }
        private Sys sys;
        class Sys {
            public long sunrise;
            public long sunset;
        }
        @SerializedName("dt")
        private long time;
        @SerializedName("name")
        private String city;
    }

    /**
     * Inside this class the name List means the nested entry class, not java.util.List, which is
     * why the fetch methods qualify it as DailyWeatherListDataEnvelope.List.
     */
    private class DailyWeatherListDataEnvelope extends WeatherDataEnvelope {
        private ArrayList<List> list;
        class List {
            @SerializedName("dt")
            private long time;
            @SerializedName("speed")
            public String windspeed;
            /**
             * Here clouds is read as a plain number on each day entry, unlike the nested clouds
             * object in the other envelopes.
             */
            @SerializedName("clouds")
            private double cloudiness;
            public Temp temp;
            class Temp {
                public double min;
                public double max;
            }
            public String humidity;
            public String pressure;
            public ArrayList<Weather> weather;
            class Weather {
                @SerializedName("description")
                public String sumary;
                public String icon;
            }
        }
    }

    /**
     * Uses the same shadowing of List as the daily envelope; each entry nests its readings in
     * main, wind and clouds objects.
     */
    private class HourlyWeatherListDataEnvelope extends WeatherDataEnvelope {
        private ArrayList<List> list;

        class List {
            @SerializedName("dt")
            private long time;
            public Main main;

            /**
             * The key temp is read into temperature, while humidity and pressure stay as text.
             */
            class Main {
                @SerializedName("temp")
                public double temperature;
                public String humidity;
                public String pressure;
            }

            public ArrayList<Weather> weather;
            /**
             * Only the first weather element of an entry is read, so at least one must be present.
             */
            class Weather {
                public String description;
                public String icon;
            }

            private Clouds clouds;
            class Clouds {
                @SerializedName("all")
                private double cloudiness;
            }

            private Wind wind;
            class Wind {
                @SerializedName("speed")
                public String windspeed;
                public double deg;
            }
        }
    }
}
