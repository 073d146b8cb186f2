/*
 * Builds an image row from a column-name map: its id, the owning object's id, and two strings,
 * thumb and full. Experience.allImages obtains lists of these through ImageDao.allForObject.
 */
package nz.co.brivonix.freecampingnz.models;

import model.BaseModel;

import android.util.Log;

import java.util.Map;

public class Image extends BaseModel {
    private static final String LOG_TAG = Image.class.getSimpleName();

    public boolean existsInDB;

    public long id;

    public long objectId;
    public String thumb;
    public String full;

    @Override
    public BaseModel configFromMap(Map<String, Object> properties) {
        // A present _id with a null value returns null; an absent _id leaves id at its current
        // value, 0 for a new object, and existsInDB false.
        if (properties.containsKey("_id") == true) {
            Long id = (Long) properties.get("_id");
            if (id == null) {
                Log.e(LOG_TAG, "Must have an id");
                return null;
            }
            this.id = id.longValue();
            this.existsInDB = true;
        }

        // object_id is unboxed into a primitive long, so a present key with a null value throws,
        // while an absent key leaves 0.
        if (properties.containsKey("object_id") == true) {
            this.objectId = (Long)properties.get("object_id");
        }

        if (properties.containsKey("thumb") == true) {
            this.thumb = (String)properties.get("thumb");
        }

        if (properties.containsKey("full") == true) {
            this.full = (String)properties.get("full");
        }

        return this;
    }

}
