/*
 * Stateless static helpers that turn raw weather values into display strings and resource names.
 * Temperatures and wind speeds arrive in Fahrenheit and mph and are converted on the way out
 * according to an integer unit code, rounding to whole numbers with a "#0" DecimalFormat. Time
 * values are handed to java.util.Date as milliseconds and shown in the device time zone. The three
 * icon methods accept both word codes such as "clear-day" and two-digit codes ending in d or n,
 * and return the name of a drawable rather than the drawable itself.
 */
package com.galranor.sclima.Helpers;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;

import java.io.IOException;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

public class WeatherFormatter {


    /**
     * Example: 300 K gives (26.85 × 1.8) + 32 = 80.33 °F.
     */
    public static double kelvinToFahrenheit(double kelvin) {
        return ((kelvin - 273.15) * 1.8) + 32;
    }

    /**
     * @param context   Context.
     * @param latitude  City latitude.
     * @param longitude City longitude.
     * @return Address location address.
     */
    public static Address getAddressFromLocation(Context context, double latitude,
                                                 double longitude) {
        Address address = null;
        // Zero in either coordinate skips the lookup and returns null. A failed lookup or no match
        // also yields null.
        if (latitude != 0.0 && longitude != 0.0) {
            try {
                Geocoder geocoder = new Geocoder(context, Locale.getDefault());
                // Asks for up to five matches and keeps only the first; Locale.getDefault() makes
                // the returned names follow the device language.
                List<Address> list = geocoder.getFromLocation(latitude, longitude, 5);
                address = (list != null && !list.isEmpty()) ? list.get(0) : null;
            } catch (IOException e) {
                // An I/O failure from the geocoder is only logged, and the method falls through to
                // return null.
                e.printStackTrace();
            }
        }
        return address;
    }

    public static String formatTemperature(double temp, int unit) {
        String value = "";
        // "#0" rounds to a whole number with DecimalFormat's default half-even mode, so 72.5 gives
        // "72" and 73.5 gives "74".
        NumberFormat formatter = new DecimalFormat("#0");
        switch (unit) {
            case 0: // Fahrenheit
                // Unit 0 prints with no space before the symbol, e.g. "72°F", while unknown units
                // fall to the default case and print "72 °F".
                value = formatter.format(temp) + "°F";
                break;
            case 1: // Celsius
                // Input is Fahrenheit: 50 gives (50 - 32) × 5 / 9 = 10, shown as "10 °C".
                value = formatter.format((temp - 32) * 5 / 9);
                // Values just below freezing, e.g. 31.5 °F = -0.28 °C, round to "-0", which is
                // replaced by a plain "0 °C".
                value = value.equals("-0") ? "0 °C" : value + " °C";
                break;
            default:
                value = formatter.format(temp) + " °F";
                break;
        }
        return value;
    }

    public static String formatCurrentDate(int format) {
        String value;
        Date date = new Date();
        // format is a DateFormat style constant (FULL 0, LONG 1, MEDIUM 2, SHORT 3) applied in the
        // default locale; any other value makes getDateInstance throw IllegalArgumentException.
        DateFormat shortDateFormat = DateFormat.getDateInstance(format);
        value = shortDateFormat.format(date);
        return value;
    }

    public static String formatDateTime(long seconds) {
        SimpleDateFormat formatter = new SimpleDateFormat("MM/dd/yyyy HH:mm", Locale.US);
        // The argument is passed to Date as milliseconds since the epoch and printed in the device
        // time zone with a fixed US month/day/year pattern.
        return formatter.format(new Date(seconds));
    }

    public static String formatTime(long seconds, int format) {
        SimpleDateFormat formatter;
        String value = "---";
        // A zero time is shown as "---" instead of being formatted.
        if (seconds != 0) {
            switch (format) {
                case 0: // 24 hours (HH:mm)
                    formatter = new SimpleDateFormat("HH:mm", Locale.US);
                    break;
                case 1: // 12 hours (hh:mm a)
                    formatter = new SimpleDateFormat("hh:mm a", Locale.US);
                    break;
                default:
                    formatter = new SimpleDateFormat("HH:mm", Locale.US);
                    break;
            }
            // Lower-casing turns the 12-hour marker into "am" or "pm", e.g. "03:45 pm"; 24-hour
            // output has no letters to change.
            value = formatter.format(new Date(seconds)).toLowerCase();
        }
        return value;
    }

    public static String getDayName(long time, String language) {
        String day = "---";
        GregorianCalendar calendar = new GregorianCalendar();
        Date date = new Date(time);
        // DAY_OF_WEEK is read in the default time zone, so the same instant can name different
        // days on devices in different zones.
        calendar.setTime(date);

        // Only the exact string "SPANISH" selects Spanish names; any other language gets English,
        // and a null language throws here.
        if (language.equals("SPANISH")) {
            switch (calendar.get(Calendar.DAY_OF_WEEK)) {
                case Calendar.SUNDAY:
                    day = "DOMINGO";
                    break;
                case Calendar.MONDAY:
                    day = "LUNES";
                    break;
                case Calendar.TUESDAY:
                    day = "MARTES";
                    break;
                case Calendar.WEDNESDAY:
                    day = "MIÉRCOLES";
                    break;
                case Calendar.THURSDAY:
                    day = "JUEVES";
                    break;
                case Calendar.FRIDAY:
                    day = "VIERNES";
                    break;
                case Calendar.SATURDAY:
                    day = "SÁBADO";
                    break;
                default:
                    day = "DOMINGO";
                    break;
            }
        } else {
            switch (calendar.get(Calendar.DAY_OF_WEEK)) {
                case Calendar.SUNDAY:
                    day = "SUNDAY";
                    break;
                case Calendar.MONDAY:
                    day = "MONDAY";
                    break;
                case Calendar.TUESDAY:
                    day = "TUESDAY";
                    break;
                case Calendar.WEDNESDAY:
                    day = "WEDNESDAY";
                    break;
                case Calendar.THURSDAY:
                    day = "THURSDAY";
                    break;
                case Calendar.FRIDAY:
                    day = "FRIDAY";
                    break;
                case Calendar.SATURDAY:
                    day = "SATURDAY";
                    break;
                default:
                    day = "SUNDAY";
                    break;
            }
        }
        return day;
    }

    public static String formatAddress(Address address) {
        String result = "none";

        if (address != null) {
            // Each part is dropped when null or empty; admin area and city carry a leading ", "
            // that the next step strips when the country is missing.
            String country = (address.getCountryName() == null) ? "" : address.getCountryName().isEmpty() ? "" : address.getCountryName();
            String admArea = (address.getAdminArea() == null) ? "" : address.getAdminArea().isEmpty() ? "" : ", " + address.getAdminArea();
            String city = (address.getLocality() == null) ? "" : address.getLocality().isEmpty() ? "" : ", " + address.getLocality();
            // Example: no country, admin area "North" and city "Port" give ", North, Port",
            // trimmed to "North, Port"; a null address stays "none".
            result = (country + admArea + city).replaceFirst("^, ", "");
        }

        return result;
    }

    /**
     * Upper-cases the first letter, as OpenWeatherMap sends its descriptions in lower case.
     */
    public static String formatText(String text) {
        // An empty string is returned as is, since substring(0, 1) would throw on it; a null text
        // throws.
        return text.isEmpty() ? text : text.substring(0, 1).toUpperCase() + text.substring(1);
    }

    public static String formatHumidity(String humidity) {
        String result;
        // Values of 1 or less are read as fractions and scaled: "0.73" gives "73%" and "1" gives
        // "100%"; larger values such as "73" are kept verbatim with "%" added. A non-numeric
        // string throws NumberFormatException.
        if (Double.valueOf(humidity) <= 1) {
            double value = Double.valueOf(humidity) * 100;
            NumberFormat formatter = new DecimalFormat("#0");
            result = formatter.format(value) + "%";
        } else {
            result = humidity + "%";
        }
        return result;
    }

    public static String formatWindSpeed(String speed, int unit) {
        NumberFormat formatter = new DecimalFormat("#0");
        String value = "";
        // Input is mph. Example "10": unit 0 gives "10 mph", unit 1 gives 16.1 rounded to "16
        // km/h", unit 2 gives 4.47 rounded to "4 m/s"; any other unit returns an empty string.
        switch (unit) {
            case 0:
                value = formatter.format(Double.valueOf(speed)) + " mph";
                break;
            case 1:
                value = formatter.format(Double.valueOf(speed) * 1.61) + " km/h";
                break;
            case 2:
                value = formatter.format(Double.valueOf(speed) * 0.44704) + " m/s";
                break;
        }
        return value;
    }

    public static String translateCondition(String condition, String language) {
        String result;
        // A null condition returns "---" without reading language; with a non-null condition, a
        // null language throws.
        if (condition == null) {
            result = "---";
        } else {
            if (language.equals("ENGLISH")) {
                result = condition;
            } else {
                // Any language other than "ENGLISH" gets Spanish words for four precipitation
                // types, and every other condition becomes "none".
                switch (condition) {
                    case "rain":
                        result = "lluvia";
                        break;
                    case "snow":
                        result = "nieve";
                        break;
                    case "sleet":
                        result = "aguanive";
                        break;
                    case "hail":
                        result = "granizo";
                        break;
                    default:
                        result = "none";
                        break;
                }
            }
        }
        return result;
    }

    /**
     * Same Fahrenheit-to-Celsius conversion and rounding as formatTemperature but ending in only a
     * degree sign, so 50 with unit 1 gives "10°".
     */
    public static String formatTemperatureValue(double value, int unit) {
        NumberFormat formatter = new DecimalFormat("#0");
        String result;
        switch (unit) {
            case 0: // Fahrenheit
                result = formatter.format(value);
                break;
            case 1: // Celsius
                result = formatter.format((value - 32) * 5 / 9);
                break;
            default:
                result = formatter.format(value);
                break;
        }
        return result + "°";
    }

    public static String formatPressure(String pressure) {
        NumberFormat formatter = new DecimalFormat("#0");
        // Rounds to a whole number with half-even rounding, e.g. "1013.25" gives "1013 mb"; a
        // non-numeric value throws NumberFormatException.
        return formatter.format(Double.valueOf(pressure)) + " mb";
    }

    /**
     * Accepts both the word codes and the two-digit codes; a d/n pair maps to one drawable unless
     * day and night variants exist, as for 01, 02 and 10. Unknown codes give "vector_drawable_na",
     * and a null icon throws because switch on a String calls hashCode.
     */
    public static String getWeatherIconVector(String icon) {
        String result;
        switch (icon) {
            case "clear-day":
                result = "vector_drawable_clear_day";
                break;
            case "clear-night":
                result = "vector_drawable_clear_night";
                break;
            case "rain":
                result = "vector_drawable_rain";
                break;
            case "snow":
                result = "vector_drawable_snow";
                break;
            case "sleet":
                result = "vector_drawable_sleet";
                break;
            case "wind":
                result = "vector_drawable_wind";
                break;
            case "fog":
                result = "vector_drawable_fog";
                break;
            case "cloudy":
                result = "vector_drawable_cloudy";
                break;
            case "partly-cloudy-day":
                result = "vector_drawable_partly_cloudy_day";
                break;
            case "partly-cloudy-night":
                result = "vector_drawable_partly_cloudy_night";
                break;
            case "11d":
                result = "vector_drawable_thunderstorm";
                break;
            case "10d":
                result = "vector_drawable_rain_day";
                break;
            case "10n":
                result = "vector_drawable_rain_night";
                break;
            case "01d":
                result = "vector_drawable_clear_day";
                break;
            case "01n":
                result = "vector_drawable_clear_night";
                break;
            case "02d":
                result = "vector_drawable_partly_cloudy_day";
                break;
            case "02n":
                result = "vector_drawable_partly_cloudy_night";
                break;
            case "03d":
            case "03n":
            case "04d":
            case "04n":
                result = "vector_drawable_cloudy";
                break;
            case "09d":
            case "09n":
                result = "vector_drawable_rain";
                break;
            case "13d":
            case "13n":
                result = "vector_drawable_snow";
                break;
            case "50d":
            case "50n":
                result = "vector_drawable_fog";
                break;
            case "11n":
                result = "vector_drawable_thunderstorm";
                break;
            default:
                result = "vector_drawable_na";
                break;
        }
        return result;
    }

    /**
     * Maps the same codes as getWeatherIconVector to animated resource names, falling back to
     * "animated_na"; a null icon throws here too.
     */
    public static String getAnimatedIcon(String icon) {
        String result;
        switch (icon) {
            case "01d":
                result = "animated_clear_day";
                break;
            case "01n":
                result = "animated_clear_night";
                break;
            case "02d":
                result = "animated_partly_cloudy_day";
                break;
            case "02n":
                result = "animated_partly_cloudy_night";
                break;
            case "03d":
            case "03n":
            case "04d":
            case "04n":
                result = "animated_cloudy";
                break;
            case "09d":
            case "09n":
                result = "animated_rain";
                break;
            case "10d":
                result = "animated_rain_day";
                break;
            case "10n":
                result = "animated_rain_night";
                break;
            case "11d":
            case "11n":
                result = "animated_thunderstorm";
                break;
            case "13d":
            case "13n":
                result = "animated_snow";
                break;
            case "50d":
            case "50n":
                result = "animated_fog";
                break;
            case "clear-day":
                result = "animated_clear_day";
                break;
            case "clear-night":
                result = "animated_clear_night";
                break;
            case "rain":
                result = "animated_rain";
                break;
            case "snow":
                result = "animated_snow";
                break;
            case "sleet":
                result = "animated_sleet";
                break;
            case "wind":
                result = "animated_wind";
                break;
            case "fog":
                result = "animated_fog";
                break;
            case "cloudy":
                result = "animated_cloudy";
                break;
            case "partly-cloudy-day":
                result = "animated_partly_cloudy_day";
                break;
            case "partly-cloudy-night":
                result = "animated_partly_cloudy_night";
                break;
            default:
                result = "animated_na";
                break;
        }
        return result;
    }

    /**
     * Covers the same code set for the status icons, with "vector_status_na" for anything
     * unmatched.
     */
    public static String getStatusIcon(String icon) {
        String result;

        switch (icon) {
            case "clear-day":
                result = "vector_status_clear_day";
                break;
            case "clear-night":
                result = "vector_status_clear_night";
                break;
            case "rain":
                result = "vector_status_rain";
                break;
            case "snow":
                result = "vector_status_snow";
                break;
            case "sleet":
                result = "vector_status_sleet";
                break;
            case "wind":
                result = "vector_status_wind";
                break;
            case "fog":
                result = "vector_status_fog";
                break;
            case "cloudy":
                result = "vector_status_cloudy";
                break;
            case "partly-cloudy-day":
                result = "vector_status_partly_cloudy_day";
                break;
            case "partly-cloudy-night":
                result = "vector_status_partly_cloudy_night";
                break;
            case "01d":
                result = "vector_status_clear_day";
                break;
            case "01n":
                result = "vector_status_clear_night";
                break;
            case "02d":
                result = "vector_status_partly_cloudy_day";
                break;
            case "02n":
                result = "vector_status_partly_cloudy_night";
                break;
            case "03d":
            case "03n":
            case "04d":
            case "04n":
                result = "vector_status_cloudy";
                break;
            case "09d":
            case "09n":
                result = "vector_status_rain";
                break;
            case "10d":
                result = "vector_status_rain_day";
                break;
            case "10n":
                result = "vector_status_rain_night";
                break;
            case "11d":
            case "11n":
                result = "vector_status_thunderstorm";
                break;
            case "13d":
            case "13n":
                result = "vector_status_snow";
                break;
            case "50d":
            case "50n":
                result = "vector_status_fog";
                break;
            default:
                result = "vector_status_na";
                break;
        }
        return result;
    }
}
