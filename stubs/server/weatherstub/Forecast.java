// Stand-in for the app's servers (test code): computes a forecast for a point and a time with fixed
// formulas (latitude, season, hour of day, sun position), in forecast.io "us" units: °F, mph,
// inches per hour, mbar, miles. It writes each value into the app's field that SHOWS it (see the
// field comments below), because several of the app's field names differ from what they show.
package weatherstub;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;

final class Forecast {
    static final int HOURS = 49;
    static final int DAYS = 8;

    private Forecast() {
    }

    /** The weather at one point and one moment. */
    static final class Conditions {
        double temperature; // °F
        double apparentTemperature; // °F
        double humidity; // 0..1
        double dewPoint; // °F
        double windSpeed; // mph
        double windGust; // mph
        double windBearing; // degrees
        double cloudCover; // 0..1
        double pressure; // mbar
        double precipIntensity; // inches per hour
        double visibility; // miles
        String icon;
        String summary;
    }

    static Conditions at(double lat, double lng, long t) {
        ZonedDateTime utc = Instant.ofEpochSecond(t).atZone(ZoneOffset.UTC);
        double days = t / 86400.0;
        double dayOfYear = utc.getDayOfYear() - 1 + utc.toLocalTime().toSecondOfDay() / 86400.0;
        double solarHour = Math.floorMod(utc.toLocalTime().toSecondOfDay() + Math.round(lng * 240), 86400) / 3600.0;
        double hemisphere = lat >= 0 ? 1 : -1;

        Conditions c = new Conditions();
        c.cloudCover = clamp(0.5 + 0.45 * Math.sin(0.27 * lat - 0.19 * lng + 2 * Math.PI * days / 3.7)
                + 0.1 * Math.sin(2 * Math.PI * days / 0.9 + lng), 0, 1);
        double celsius = 27 - 0.0065 * lat * lat
                + hemisphere * 0.18 * Math.abs(lat) * Math.cos(2 * Math.PI * (dayOfYear - 200) / 365.25)
                + 5 * Math.cos(2 * Math.PI * (solarHour - 15) / 24)
                + 3 * Math.sin(0.35 * lat + 0.21 * lng + 2 * Math.PI * days / 5.3);
        c.temperature = celsius * 9 / 5 + 32;
        c.precipIntensity = c.cloudCover > 0.8 ? (c.cloudCover - 0.8) * 0.5 : 0;
        c.humidity = clamp(0.35 + 0.55 * c.cloudCover + 0.1 * Math.cos(2 * Math.PI * (solarHour - 5) / 24), 0.05, 1);
        // Magnus formula
        double gamma = Math.log(c.humidity) + 17.62 * celsius / (243.12 + celsius);
        c.dewPoint = 243.12 * gamma / (17.62 - gamma) * 9 / 5 + 32;
        c.windSpeed = Math.max(0, 2 + 14 * (0.5 + 0.5 * Math.sin(0.13 * lat + 0.31 * lng + 2 * Math.PI * days / 2.9))
                + 2 * Math.cos(2 * Math.PI * (solarHour - 14) / 24));
        c.windGust = c.windSpeed * 1.4;
        c.windBearing = Math.floorMod(Math.round(5 * lat + 3 * lng + 37 * days), 360);
        c.pressure = 1013 + 9 * Math.sin(0.11 * lat + 0.07 * lng + 2 * Math.PI * days / 4.3) - 12 * (c.cloudCover - 0.5);
        c.visibility = clamp(10 - 60 * c.precipIntensity, 1, 10);
        c.apparentTemperature = apparent(c.temperature, c.windSpeed, c.humidity);
        describe(c, sunAltitude(lat, lng, t) > 0);
        return c;
    }

    /** NWS wind chill below 50 °F with wind, NWS heat index from 80 °F, else the air temperature. */
    static double apparent(double f, double mph, double humidity) {
        if (f <= 50 && mph > 3) {
            double v = Math.pow(mph, 0.16);
            return 35.74 + 0.6215 * f - 35.75 * v + 0.4275 * f * v;
        }
        if (f >= 80) {
            double r = humidity * 100;
            return -42.379 + 2.04901523 * f + 10.14333127 * r - 0.22475541 * f * r - 6.83783e-3 * f * f
                    - 5.481717e-2 * r * r + 1.22874e-3 * f * f * r + 8.5282e-4 * f * r * r - 1.99e-6 * f * f * r * r;
        }
        return f;
    }

    /** Sets the forecast.io icon key and summary from precipitation, temperature, wind and clouds. */
    static void describe(Conditions c, boolean daytime) {
        if (c.precipIntensity >= 0.005) {
            if (c.temperature <= 32) {
                c.icon = "snow";
                c.summary = c.precipIntensity < 0.02 ? "Light Snow" : "Snow";
            } else if (c.temperature <= 35) {
                c.icon = "sleet";
                c.summary = "Sleet";
            } else {
                c.icon = "rain";
                c.summary = c.precipIntensity < 0.02 ? "Light Rain" : c.precipIntensity < 0.06 ? "Rain" : "Heavy Rain";
            }
        } else if (c.windSpeed >= 15) {
            c.icon = "wind";
            c.summary = "Windy";
        } else if (c.cloudCover >= 0.85) {
            c.icon = "cloudy";
            c.summary = "Overcast";
        } else if (c.cloudCover >= 0.3) {
            c.icon = daytime ? "partly-cloudy-day" : "partly-cloudy-night";
            c.summary = c.cloudCover >= 0.6 ? "Mostly Cloudy" : "Partly Cloudy";
        } else {
            c.icon = daytime ? "clear-day" : "clear-night";
            c.summary = "Clear";
        }
    }

    /** Sun declination in radians and the equation of time in minutes for a day of the year. */
    private static double declination(int dayOfYear) {
        return Math.toRadians(-23.44 * Math.cos(2 * Math.PI * (dayOfYear + 10) / 365));
    }

    private static double equationOfTime(int dayOfYear) {
        double b = 2 * Math.PI * (dayOfYear - 81) / 364;
        return 9.87 * Math.sin(2 * b) - 7.53 * Math.cos(b) - 1.5 * Math.sin(b);
    }

    /** Sun altitude in degrees. */
    static double sunAltitude(double lat, double lng, long t) {
        ZonedDateTime utc = Instant.ofEpochSecond(t).atZone(ZoneOffset.UTC);
        int n = utc.getDayOfYear();
        double solarTime = utc.toLocalTime().toSecondOfDay() / 3600.0 + lng / 15 + equationOfTime(n) / 60;
        double hourAngle = Math.toRadians(15 * (solarTime - 12));
        double phi = Math.toRadians(lat);
        double delta = declination(n);
        return Math.toDegrees(Math.asin(Math.sin(phi) * Math.sin(delta) + Math.cos(phi) * Math.cos(delta) * Math.cos(hourAngle)));
    }

    /** Sunrise and sunset of a date in unix seconds (polar night: both at noon; polar day: ±12 h). */
    static long[] sunTimes(double lat, double lng, LocalDate date) {
        int n = date.getDayOfYear();
        double noon = date.atStartOfDay(ZoneOffset.UTC).toEpochSecond()
                + (12 - lng / 15 - equationOfTime(n) / 60) * 3600;
        double phi = Math.toRadians(lat);
        double delta = declination(n);
        double cosOmega = (Math.sin(Math.toRadians(-0.833)) - Math.sin(phi) * Math.sin(delta)) / (Math.cos(phi) * Math.cos(delta));
        double halfDay = Math.toDegrees(Math.acos(clamp(cosOmega, -1, 1))) / 15 * 3600;
        return new long[] {Math.round(noon - halfDay), Math.round(noon + halfDay)};
    }

    /**
     * The whole answer, as WeatherResponse reads it. latText/lngText are the coordinates as the
     * request wrote them; they come back as "lang"/"units", which the app compares with
     * String.valueOf(latitude/longitude).
     */
    static String json(String latText, String lngText, long now, Gazetteer gazetteer) {
        double lat = Double.parseDouble(latText);
        double lng = Double.parseDouble(lngText);
        String timeZone = gazetteer.nearest(lat, lng).timeZone;
        ZoneId zone = ZoneId.of(timeZone);

        Conditions c = at(lat, lng, now);
        // CurrentWeather: each field holds what the app shows from it.
        Json.Raw current = Json.obj(
                "timestamp", now * 1000,
                "icon", c.icon,
                "description", c.summary,
                "humidity", r2(c.humidity),
                "pressure", c.windBearing, // shown as the wind direction
                "temperature", r2(c.apparentTemperature), // shown as feels-like
                "tempMax", r2(c.cloudCover), // shown as cloud cover
                "tempMin", r2(c.dewPoint), // shown as dew point
                "windDirection", r2(c.pressure), // shown as pressure
                "windSpeed", r2(c.temperature), // shown as the temperature
                "visibility", r2(c.visibility),
                "uvIndex", r2(c.windSpeed), // shown as wind speed
                "precipitation", r4(c.precipIntensity));

        // DailyWeather holds the hourly rows (DailyList "days" is what the hourly screens show).
        List<Object> hourRows = new ArrayList<>();
        long firstHour = now - Math.floorMod(now, 3600);
        for (int i = 0; i < HOURS; i++) {
            long t = firstHour + i * 3600L;
            Conditions h = at(lat, lng, t);
            hourRows.add(Json.obj(
                    "timestamp", t * 1000,
                    "icon", h.icon,
                    "temperature", h.windBearing, // shown as the wind direction
                    "feelsLike", r2(h.apparentTemperature), // shown as wind chill
                    "pressure", r2(h.dewPoint), // shown as dew point
                    "humidity", r2(h.temperature), // shown as the temperature
                    "uvIndex", r2(h.windSpeed), // shown as wind speed
                    "dewPoint", r2(h.humidity), // shown as humidity
                    "windChill", r2(h.cloudCover), // shown as cloud cover
                    "windGust", r2(h.pressure), // shown as pressure
                    "windSpeed", r4(h.precipIntensity))); // shown as precipitation
        }

        // HourlyWeather holds the daily rows (HourlyList "hours" is what the daily screens show).
        List<Object> dayRows = new ArrayList<>();
        LocalDate today = Instant.ofEpochSecond(now).atZone(zone).toLocalDate();
        for (int i = 0; i < DAYS; i++) {
            LocalDate date = today.plusDays(i);
            long start = date.atStartOfDay(zone).toEpochSecond();
            Day d = day(lat, lng, start);
            long[] sun = sunTimes(lat, lng, date);
            dayRows.add(Json.obj(
                    "timestamp", sun[0] * 1000, // shown as sunrise
                    "icon", d.icon,
                    "moonPhase", d.windBearing, // shown as the wind direction
                    "uvIndex", r2(d.minTemperature), // shown as the minimum temperature
                    "pressure", r2(d.dewPoint), // shown as dew point
                    "humidity", r2(d.humidity),
                    "dewPoint", r2(d.maxTemperature), // shown as the maximum temperature
                    "cloudCover", r2(d.windSpeed), // shown as wind speed
                    "temperature", r2(d.minApparentTemperature), // shown as wind chill
                    "apparentTemp", r2(d.cloudCover), // shown as cloud cover
                    "windGust", r2(d.pressure), // shown as pressure
                    "windSpeed", r4(d.precipIntensity), // shown as precipitation
                    "sunrise", sun[1] * 1000, // shown as sunset
                    "sunset", start * 1000)); // shown as the day
        }

        return Json.obj(
                "current", current,
                "hourly", Json.obj("hours", Json.arr(dayRows)),
                "daily", Json.obj("days", Json.arr(hourRows)),
                "title", timeZone,
                "lang", latText,
                "units", lngText).text;
    }

    /** One local day, from its 24 hours: extremes, means (the bearing a vector mean) and an icon. */
    static final class Day {
        double minTemperature = Double.MAX_VALUE;
        double maxTemperature = -Double.MAX_VALUE;
        double minApparentTemperature = Double.MAX_VALUE;
        double humidity;
        double dewPoint;
        double windSpeed;
        double windBearing;
        double cloudCover;
        double pressure;
        double precipIntensity;
        String icon;
    }

    static Day day(double lat, double lng, long start) {
        Day d = new Day();
        Conditions mean = new Conditions();
        double east = 0;
        double north = 0;
        for (int h = 0; h < 24; h++) {
            Conditions c = at(lat, lng, start + h * 3600L + 1800);
            d.minTemperature = Math.min(d.minTemperature, c.temperature);
            d.maxTemperature = Math.max(d.maxTemperature, c.temperature);
            d.minApparentTemperature = Math.min(d.minApparentTemperature, c.apparentTemperature);
            mean.temperature += c.temperature / 24;
            d.humidity += c.humidity / 24;
            d.dewPoint += c.dewPoint / 24;
            d.windSpeed += c.windSpeed / 24;
            d.cloudCover += c.cloudCover / 24;
            d.pressure += c.pressure / 24;
            d.precipIntensity += c.precipIntensity / 24;
            east += c.windSpeed * Math.sin(Math.toRadians(c.windBearing));
            north += c.windSpeed * Math.cos(Math.toRadians(c.windBearing));
        }
        d.windBearing = Math.floorMod(Math.round(Math.toDegrees(Math.atan2(east, north))), 360);
        mean.precipIntensity = d.precipIntensity;
        mean.windSpeed = d.windSpeed;
        mean.cloudCover = d.cloudCover;
        describe(mean, true);
        d.icon = mean.icon;
        return d;
    }

    private static double clamp(double v, double min, double max) {
        return Math.max(min, Math.min(max, v));
    }

    static double r2(double v) {
        return Math.round(v * 100) / 100.0;
    }

    static double r4(double v) {
        return Math.round(v * 10000) / 10000.0;
    }
}
