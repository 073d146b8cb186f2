/*
 * Fills a user record (id, name, country and a numeric sex code) from a column-name map, copying
 * only the keys that are present.
 */
package nz.co.brivonix.freecampingnz.models;

import model.BaseModel;

import android.util.Log;

import java.util.Map;

public class User extends BaseModel {
    private static final String LOG_TAG = User.class.getSimpleName();

    public boolean existsInDB;

    public long id;
    public String name;
    public long sex;
    public String country;

    @Override
    public User configFromMap(Map<String, Object> properties) {
        if (properties.containsKey("_id") == true) {
            Long id = (Long) properties.get("_id");
            if (id == null) {
                Log.e(LOG_TAG, "Must have an id");
                return null;
            }
            this.id = id.longValue();
            this.existsInDB = true;
        }

        // By this point a null _id has already returned, so this repeats the assignment made
        // above.
        if (properties.containsKey("_id") == true) {
            this.id = (Long)properties.get("_id");
        }

        if (properties.containsKey("name") == true) {
            this.name = (String)properties.get("name");
        }

        if (properties.containsKey("country") == true) {
            this.country = (String)properties.get("country");
        }

        // sex is unboxed into a long, so an absent key leaves 0 and a present null value throws.
        if (properties.containsKey("sex") == true) {
            this.sex = (Long)properties.get("sex");
        }

        return this;
    }
}
