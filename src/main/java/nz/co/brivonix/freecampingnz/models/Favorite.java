/*
 * Maps a stored favourite row to its own id and the id of the object it points at, which
 * getExperienceId returns boxed.
 */
package nz.co.brivonix.freecampingnz.models;

import model.BaseModel;

import android.util.Log;

import java.util.Map;

public class Favorite extends BaseModel {
    private static final String LOG_TAG = Favorite.class.getSimpleName();

    public boolean existsInDB;

    public long id;

    public long objectId;

    @Override
    public Favorite configFromMap(Map<String, Object> properties) {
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

        // The key id, not object_id, holds the referenced object's id here.
        if (properties.containsKey("id") == true) {
            this.objectId = (Long)properties.get("id");
        }

        return this;
    }

    public Long getExperienceId() {
        return this.objectId;
    }
}
