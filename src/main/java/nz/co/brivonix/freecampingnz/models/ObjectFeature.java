/*
 * Links an object to one feature by reading object, type and value ids from a column-name map. For
 * each id present, it immediately loads the matching MetaType or MetaValue through its DAO and
 * copies the needed fields into nested FeatureType and FeatureValue holders. FeatureValue turns
 * the value's type string into an int constant and always wraps the two range ends in a Range.
 * Experience.allObjectFeatures gets lists of these through ObjectFeatureDao.
 */
package nz.co.brivonix.freecampingnz.models;

import model.BaseModel;

import dao.MetaTypeDao;
import dao.MetaValueDao;

import android.util.Log;

import java.util.Map;

public class ObjectFeature extends BaseModel {
    private static final String LOG_TAG = ObjectFeature.class.getSimpleName();

    public boolean existsInDB;

    public long id;

    public long objectId;

    public long typeId;
    public FeatureType type;
    public long valueId;
    public FeatureValue value;

    @Override
    public BaseModel configFromMap(Map<String, Object> properties) {
        if (properties.containsKey("_id") == true) {
            Long id = (Long) properties.get("_id");
            if (id == null) {
                Log.e(LOG_TAG, "Must have an id");
                return null;
            }
            this.id = id;
            this.existsInDB = true;
        }

        if (properties.containsKey("object_id") == true) {
            this.objectId = (Long)properties.get("object_id");
        }

        // Each type_id triggers a MetaTypeDao lookup during configuration, and only the type's id
        // and name are copied, so later changes to the MetaType are not seen here.
        if (properties.containsKey("type_id") == true) {
            this.typeId = (Long)properties.get("type_id");
            MetaType tempType = MetaTypeDao.find(this.typeId);
            this.type = new FeatureType(tempType.id, tempType.name);
        }

        // The value's name, type string, range ends and flag are copied into a new FeatureValue,
        // which is built once per call.
        if (properties.containsKey("value_id") == true) {
            this.valueId = (Long)properties.get("value_id");
            MetaValue tempValue = MetaValueDao.find(this.valueId);
            this.value = new FeatureValue(tempValue.id, tempValue.name, tempValue.type, tempValue.valFrom,
                    tempValue.valTo, tempValue.valBool);
        }

        return this;
    }

    /**
     * A small snapshot of a MetaType holding only the id and name needed by features.
     */
    public static class FeatureType {
        public long id;
        public String name;

        public FeatureType(long id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    /**
     * The int constants pair with the string constants one to one, so adding a type needs both a
     * new pair and a new branch in typeFromString.
     */
    public static class FeatureValue {

        public final static int FEATURE_VALUE_TYPE_STRING = 1;
        public final static int FEATURE_VALUE_TYPE_RANGE = 2;
        public final static int FEATURE_VALUE_TYPE_BOOLEAN = 3;
        public final static int FEATURE_VALUE_TYPE_INTEGER = 4;

        public final static String S_FEATURE_VALUE_TYPE_STRING = "string";
        public final static String S_FEATURE_VALUE_TYPE_RANGE = "range";
        public final static String S_FEATURE_VALUE_TYPE_BOOLEAN = "boolean";
        public final static String S_FEATURE_VALUE_TYPE_INTEGER = "integer";
        public long id;
        public String name;
        public int type;

        public Range rangeValue;
        public boolean boolValue;

        /**
         * rangeValue is built for every type, not only range, so its from and to may both be null;
         * valBool is a primitive boolean here.
         */
        public FeatureValue(long id, String name, String type, Long valFrom, Long valTo,
                            boolean valBool) {
            this.id = id;
            this.name = name;
            this.rangeValue = new Range(valFrom, valTo);
            this.boolValue = valBool;
            this.type = typeFromString(type);
        }

        /**
         * Uses exact, case-sensitive matching against the four strings; for example, Range or an
         * unknown string returns 0, which matches none of the constants.
         */
        private int typeFromString(String type) {
            if (type.equals(S_FEATURE_VALUE_TYPE_STRING)) {
                return FEATURE_VALUE_TYPE_STRING;
            }
            if (type.equals(S_FEATURE_VALUE_TYPE_RANGE)) {
                return FEATURE_VALUE_TYPE_RANGE;
            }
            if (type.equals(S_FEATURE_VALUE_TYPE_BOOLEAN)) {
                return FEATURE_VALUE_TYPE_BOOLEAN;
            }
            if (type.equals(S_FEATURE_VALUE_TYPE_INTEGER)) {
                return FEATURE_VALUE_TYPE_INTEGER;
            }
            return 0;
        }

        /**
         * Either end may be null, meaning that side of the range was not given.
         */
        public static class Range {
            public Long from;
            public Long to;

            public Range(Long from, Long to) {
                this.from = from;
                this.to = to;
            }
        }
    }

}
