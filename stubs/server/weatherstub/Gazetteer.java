// Stand-in for the app's servers (test code): the places the stand-in geocoder and IP lookup know,
// read from places.csv.
package weatherstub;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

final class Gazetteer {
    static final class Place {
        final String name;
        final String region;
        final String country;
        final String code;
        final double latitude;
        final double longitude;
        final String timeZone;

        Place(String[] cols) {
            name = cols[0];
            region = cols[1];
            country = cols[2];
            code = cols[3];
            latitude = Double.parseDouble(cols[4]);
            longitude = Double.parseDouble(cols[5]);
            timeZone = cols[6];
        }

        /** Formatted like a geocoder's address: "Paris, Île-de-France, France". */
        String address() {
            return region.equals(name) ? name + ", " + country : name + ", " + region + ", " + country;
        }
    }

    final List<Place> places = new ArrayList<>();

    /** Columns: name,region,country,country_code,latitude,longitude,time_zone; a header line first. */
    Gazetteer(Path csv) throws IOException {
        List<String> lines = Files.readAllLines(csv, StandardCharsets.UTF_8);
        for (String line : lines.subList(1, lines.size())) {
            if (!line.trim().isEmpty()) {
                places.add(new Place(line.split(",")));
            }
        }
    }

    Place first() {
        return places.get(0);
    }

    Place nearest(double latitude, double longitude) {
        Place best = null;
        double bestDistance = Double.MAX_VALUE;
        for (Place place : places) {
            double d = distanceKm(latitude, longitude, place.latitude, place.longitude);
            if (d < bestDistance) {
                bestDistance = d;
                best = place;
            }
        }
        return best;
    }

    /**
     * The places where every word of the query begins a word of the address or is the country
     * code, ignoring case and accents: "par" and "paris, fr" both find Paris.
     */
    List<Place> search(String query) {
        List<Place> found = new ArrayList<>();
        String[] terms = normalize(query).split("[^\\p{L}\\p{N}]+");
        for (Place place : places) {
            List<String> words = new ArrayList<>(Arrays.asList(normalize(place.address()).split("[^\\p{L}\\p{N}]+")));
            words.add(normalize(place.code));
            boolean all = true;
            boolean any = false;
            for (String term : terms) {
                if (term.isEmpty()) {
                    continue;
                }
                any = true;
                boolean hit = false;
                for (String word : words) {
                    hit |= word.startsWith(term);
                }
                all &= hit;
            }
            if (any && all) {
                found.add(place);
            }
        }
        return found;
    }

    private static String normalize(String s) {
        return Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase();
    }

    /** Great-circle distance (haversine). */
    static double distanceKm(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 6371.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }
}
