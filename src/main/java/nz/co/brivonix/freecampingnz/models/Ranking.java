/*
 * Fills a review record from a column-name map, storing object_id as the id of the reviewed
 * experience. experience() resolves that id through ExperienceDao, and getExperiencedTimestamp
 * falls back from experienced_on to modif.
 */
package nz.co.brivonix.freecampingnz.models;

import model.BaseModel;

import dao.ExperienceDao;

import android.util.Log;

import java.util.Map;

public class Ranking extends BaseModel {
    private static final String LOG_TAG = Ranking.class.getSimpleName();

    public boolean existsInDB;

    public long id;
    public String comments;
    public Long position;
    public long rank;
    public Long experiencedOn;
    public Long modif;
    public long experienceId;
    public long userId;

    @Override
    public Ranking configFromMap(Map<String, Object> properties) {
        // A null _id aborts with null; an absent _id keeps the current id, which the debug log
        // below then prints.
        if (properties.containsKey("_id") == true) {
            Long id = (Long) properties.get("_id");
            if (id == null) {
                Log.e(LOG_TAG, "Must have an id");
                return null;
            }
            this.id = id;
            this.existsInDB = true;
        }

        if (properties.containsKey("modif") == true)
            this.modif = (Long)properties.get("modif");

        // The object_id column becomes experienceId, the key that experience() later looks up.
        if (properties.containsKey("object_id") == true)
            this.experienceId = (Long)properties.get("object_id");

        // rank and user_id are unboxed into primitives, so a present null value throws while an
        // absent key leaves 0.
        if (properties.containsKey("rank") == true)
            this.rank = (Long)properties.get("rank");

        if (properties.containsKey("comments") == true)
            this.comments = (String)properties.get("comments");

        if (properties.containsKey("experienced_on") == true)
            this.experiencedOn = (Long)properties.get("experienced_on");

        if (properties.containsKey("position") == true)
            this.position = (Long)properties.get("position");

        if (properties.containsKey("user_id") == true)
            this.userId = (Long)properties.get("user_id");

        Log.d(LOG_TAG, "find():ranking.id " + this.id);


        return this;
    }

    /**
     * Calls ExperienceDao on every invocation with no caching, so each call returns a freshly
     * loaded object.
     */
    public Experience experience() {
        return ExperienceDao.find(this.experienceId);
    }

    /**
     * Prefers experiencedOn and falls back to modif, so the result is null only when both are
     * unset.
     */
    public Long getExperiencedTimestamp() {
        if (this.experiencedOn != null)
            return this.experiencedOn;
        else
            return this.modif;
    }
}
