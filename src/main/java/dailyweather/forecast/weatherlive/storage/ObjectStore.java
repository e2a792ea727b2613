/*
 * In-memory key-value store reached through a lazily created singleton; values are held as Object
 * and cast to the caller's type on get, and last only as long as the process.
 */
package dailyweather.forecast.weatherlive.storage;

import java.util.HashMap;
import java.util.Map;

public class ObjectStore {
    private static ObjectStore instance;
    private Map<String, Object> values;

    public static ObjectStore getInstance(){
        if (instance == null) {
            synchronized(ObjectStore.class) {
                if (instance == null) {
                    instance = new ObjectStore ();
                }
            }
        }
        return instance;
    }

    /**
     * The cast is unchecked, so a wrong type surfaces as ClassCastException where the caller uses
     * the result, not here; a missing key returns null.
     */
    @SuppressWarnings("unchecked")
    public <T> T get (String key){
        return values == null ? null : (T) values.get(key);
    }

    public <T> void put (String key, T value){
        if(values == null)
            values = new HashMap<>();
        values.put(key, value);
    }
}
