/*
 * Fills a feature type record (names, plural forms, descriptions and a modif value) from a
 * column-name map, copying only the keys that are present. ObjectFeature looks these up through
 * MetaTypeDao.find and keeps only id and name in its FeatureType.
 */
package nz.co.brivonix.freecampingnz.models;

import model.BaseModel;

import android.util.Log;

import java.util.Map;

public class MetaType extends BaseModel {
    private static final String LOG_TAG = MetaType.class.getSimpleName();

    public boolean existsInDB;

    public long id;

    public String name;
    public String namePlural;
    public String name2;
    public String descr;
    public String descrPlural;
    public Long modif;

    @Override
    public BaseModel configFromMap(Map<String, Object> properties) {
        // A null _id aborts with null before any other field is read; an absent _id leaves the id
        // unchanged.
        if (properties.containsKey("_id") == true) {
            Long id = (Long) properties.get("_id");
            if (id == null) {
                Log.e(LOG_TAG, "Must have an id");
                return null;
            }
            this.id = id.longValue();
            this.existsInDB = true;
        }

        // Every key below is optional, and each is stored as-is, so a present key with a null
        // value clears the field to null.
        if (properties.containsKey("name") == true)
            this.name = (String) properties.get("name");

        if (properties.containsKey("name_plural") == true)
            this.namePlural = (String) properties.get("name_plural");

        if (properties.containsKey("name2") == true)
            this.name2 = (String) properties.get("name2");

        if (properties.containsKey("descr") == true)
            this.descr = (String) properties.get("descr");

        if (properties.containsKey("descr_plural") == true)
            this.descrPlural = (String) properties.get("descr_plural");

        // modif stays a boxed Long, so an absent or null value remains null rather than becoming
        // 0.
        if (properties.containsKey("modif") == true)
            this.modif = (Long) properties.get("modif");

        return this;
    }

}
