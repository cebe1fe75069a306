/*
 * An immutable value object: the constructor copies its 21 arguments into final fields unchecked,
 * and each getter returns one field unchanged, with no conversion or derived value. Temperatures,
 * coordinates, wind bearing and cloudiness are doubles. Humidity, pressure, wind speed and both
 * precipitation figures stay strings, so a caller that computes with them has to parse them; null
 * strings are stored and returned as given. The id and the three times are longs.
 */
package com.galranor.sclima.model;

/**
 * One weather reading as a provider returns it: the current weather, an hour or a day. For a day,
 * temperature holds the minimum and temperatureMax the maximum. Times are in seconds.
 */
public class ForecastItem {

    /**
     * Set by the caller and never checked here, so two items may carry the same id.
     */
    private final long id;
    private final String server;
    private final double longitude;
    private final double latitude;
    private final String city;
    private final String summary;
    private final String icon;
    private final double temperature;
    private final double temperatureMax;
    private final String humidity;
    private final String pressure;
    private final String windSpeed;
    private final double windBearing;
    private final double apparentTemperature;
    private final String precipIntensity;
    private final String precipProbability;
    private final long time;
    private final String precipType;
    private final long sunrise;
    private final long sunset;
    private final double cloudiness;

    /**
     * The arguments are positional, and many neighbours share a type: the two temperatures, the
     * five strings from humidity on, and the longs time, sunrise and sunset. Two swapped arguments
     * still compile and silently land in the wrong fields, so callers must keep exactly this
     * order.
     */
    public ForecastItem(long id,
                        String server,
                        double longitude,
                        double latitude,
                        String city,
                        String summary,
                        String icon,
                        double temperature,
                        double temperatureMax,
                        String humidity,
                        String pressure,
                        String windSpeed,
                        double windBearing,
                        double apparentTemperature,
                        String precipIntensity,
                        String precipProbability,
                        long time,
                        String precipType,
                        long sunrise,
                        long sunset,
                        double cloudiness) {
        this.id = id;
        this.server = server;
        this.longitude = longitude;
        this.latitude = latitude;
        this.city = city;
        this.summary = summary;
        this.icon = icon;
        this.temperature = temperature;
        this.temperatureMax = temperatureMax;
        this.humidity = humidity;
        this.pressure = pressure;
        this.windSpeed = windSpeed;
        this.windBearing = windBearing;
        this.apparentTemperature = apparentTemperature;
        this.precipIntensity = precipIntensity;
        this.precipProbability = precipProbability;
        this.time = time;
        this.precipType = precipType;
        this.sunrise = sunrise;
        this.sunset = sunset;
        this.cloudiness = cloudiness;
    }

    public long getId() {
        return id;
    }

    public String getServer() {
        return server;
    }

    public double getLongitude() {
        return longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public String getCity() {
        return city;
    }

    public String getSummary() {
        return summary;
    }

    public String getIcon() {
        return icon;
    }

    public double getTemperature() {
        return temperature;
    }

    public double getTemperatureMax() {
        return temperatureMax;
    }

    public String getHumidity() {
        return humidity;
    }

    public String getPressure() {
        return pressure;
    }

    public String getWindSpeed() {
        return windSpeed;
    }

    public double getWindBearing() {
        return windBearing;
    }

    public double getApparentTemperature() {
        return apparentTemperature;
    }

    public String getPrecipIntensity() {
        return precipIntensity;
    }

    public String getPrecipProbability() {
        return precipProbability;
    }

    public long getTime() {
        return time;
    }

    public String getPrecipType() {
        return precipType;
    }

    public long getSunrise() {
        return sunrise;
    }

    public long getSunset() {
        return sunset;
    }

    public double getCloudiness() {
        return cloudiness;
    }
}
