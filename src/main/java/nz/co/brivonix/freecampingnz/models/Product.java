/*
 * Fills a product row from a column-name map: its id, the owning object's id, text fields and a
 * position. Numeric ids and position are unboxed into primitives, while text fields may stay null.
 */
package nz.co.brivonix.freecampingnz.models;

import model.BaseModel;

import android.util.Log;

import java.util.Map;

public class Product extends BaseModel {
    private static final String LOG_TAG = Product.class.getSimpleName();

    public boolean existsInDB;

    public long id;

    public long objectId;
    public String name;
    public String description;
    public String summary;
    public long position;

    @Override
    public BaseModel configFromMap(Map<String, Object> properties) {
        // A null _id aborts with null before other fields are read; a missing _id keeps the
        // current id and leaves existsInDB false for a new object.
        if (properties.containsKey("_id") == true) {
            Long id = (Long) properties.get("_id");
            if (id == null) {
                Log.e(LOG_TAG, "Must have an id");
                return null;
            }
            this.id = id.longValue();
            this.existsInDB = true;
        }

        // object_id ties the product to its owning object; a present key with a null value throws
        // on unboxing, and an absent key leaves 0.
        if (properties.containsKey("object_id") == true) {
            this.objectId = (Long)properties.get("object_id");
        }

        if (properties.containsKey("name") == true) {
            this.name = (String)properties.get("name");
        }

        if (properties.containsKey("description") == true) {
            this.description = (String)properties.get("description");
        }

        if (properties.containsKey("summary") == true) {
            this.summary = (String)properties.get("summary");
        }

        // position is unboxed into a long, so an absent key leaves 0, which cannot be told apart
        // from a real position 0.
        if (properties.containsKey("position") == true) {
            this.position = (Long)properties.get("position");
        }

        return this;
    }

}
