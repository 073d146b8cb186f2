/*
 * Fills a feature value record from a column-name map: names, a type string, an optional numeric
 * range, an optional flag and image fields. ObjectFeature loads these through MetaValueDao.find
 * and copies the type, range and flag into a FeatureValue, where the type string becomes one of
 * the FeatureValue type constants.
 */
package nz.co.brivonix.freecampingnz.models;

import model.BaseModel;

import android.util.Log;

import java.util.Map;

public class MetaValue extends BaseModel {
    private static final String LOG_TAG = MetaValue.class.getSimpleName();

    public boolean existsInDB;

    public long id;

    public String name;
    public String type;
    public String descr;
    public String name2;
    public Long valFrom;
    public Long valTo;
    public Boolean valBool;
    public String imgType;
    public String imgName;
    public Long modif;

    @Override
    public BaseModel configFromMap(Map<String, Object> properties) {
        if (properties.containsKey("_id") == true) {
            Long id = (Long) properties.get("_id");
            if (id == null) {
                Log.e(LOG_TAG, "Must have an id");
                return null;
            }
            this.id = id.longValue();
            this.existsInDB = true;
        }

        if (properties.containsKey("name") == true)
            this.name = (String) properties.get("name");

        if (properties.containsKey("type") == true)
            this.type = (String) properties.get("type");

        if (properties.containsKey("descr") == true)
            this.descr = (String) properties.get("descr");

        if (properties.containsKey("name2") == true)
            this.name2 = (String) properties.get("name2");

        // Both range ends are nullable Longs and are later copied unchanged into
        // FeatureValue.Range, so either end may be open.
        if (properties.containsKey("val_from") == true)
            this.valFrom = (Long) properties.get("val_from");

        if (properties.containsKey("val_to") == true)
            this.valTo = (Long) properties.get("val_to");

        // Only exactly 1 gives true; 0, 2 or a null value give false, and an absent key leaves
        // valBool null.
        if (properties.containsKey("val_bool") == true) {
            Long valBool = (Long)properties.get("val_bool");
            this.valBool = (valBool != null && valBool == 1L);
        }

        if (properties.containsKey("img_type") == true)
            this.imgType = (String) properties.get("img_type");

        if (properties.containsKey("img_name") == true)
            this.imgName = (String) properties.get("img_name");

        // Kept boxed, so a missing modif stays null rather than 0.
        if (properties.containsKey("modif") == true)
            this.modif = (Long) properties.get("modif");

        return this;
    }

}
