/*
 * Builds one listing record from a column-name map by copying each key that is present into its
 * field, then asks the ranking, favourite and image DAOs for counts keyed by the record's id.
 * Flags arrive as Long values and become booleans by comparing them with zero. The other methods
 * derive display and analytics values from these fields: stored counts with DAO fallbacks,
 * pluralised review text, coordinates as a LatLng, and ranking and profile URLs built from
 * explicit URLs or from the id. configFromMap should run, or id be set, before the DAO-backed
 * methods are used, because every lookup is keyed by id.
 */
package nz.co.brivonix.freecampingnz.models;

import model.BaseModel;

import dao.FavoriteDao;
import dao.ImageDao;
import dao.ObjectFeatureDao;
import dao.ProductDao;
import dao.RankingDao;

import util.Localization;

import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Map;

public class Experience extends BaseModel {
    private static final String LOG_TAG = Experience.class.getSimpleName();

    /**
     * Set to true only when configFromMap sees an _id key with a non-null value; otherwise it
     * keeps its previous value, which is false for a new object.
     */
    public boolean existsInDB;

    public long id;
    public String code;
    public String name;
    public String masterbrandCode;
    public String primaryActivityCode;
    public Double longitude;
    public Double latitude;
    public Long ranking;
    /**
     * Read from the rankings_count key and preferred by getRankingsCount; it is separate from
     * rankingCount below, which is counted through RankingDao rather than read from the map.
     */
    public Long rankingsCount;
    public String experienceUrl;
    public String newRankingUrl;
    public String newSuggestionUrl;
    public String region;
    public String regionCode;
    public String primaryName;
    public String secondaryName;
    public Long modif;
    /**
     * Both counts are filled in configFromMap from RankingDao and FavoriteDao for the current id,
     * never from map keys.
     */
    public int rankingCount;
    public int favoriteCount;
    public String markerIconUrl;
    public String thumbnailUrl;
    /**
     * Boxed so that getImagesCount can tell an unset count (null) from zero; configFromMap fills
     * it from ImageDao on every run.
     */
    public Long imagesCount;

    public String description;
    public String address;
    public String phone;
    public String mobile;
    public String email;
    public String website;

    public boolean monetizableWithBenefits;

    public boolean docManaged;
    public boolean monetizable;
    public boolean hasBenefits;
    public boolean inTiakiFreedomCampingCampaign;
    public String directBookingAffiliateLink;

    /**
     * Read from latitude_sq and longitude_sq as Long and unboxed, so a present key with a null
     * value throws; absent keys leave 0.
     */
    public long latitudeSq;
    public long longitudeSq;
    public boolean free;

    public String enquireUrl;
    public String enquireLabel;
    public String inquiryUrl;
    public String inquiryLabel;
    public String directBookingUrl;
    public String directBookingLabel;
    public String websiteUrl;
    public String websiteLabel;

    @Override
    public BaseModel configFromMap(Map<String, Object> properties) {
        // A present _id with a null value aborts with null, leaving any fields set earlier
        // untouched; a missing _id keeps the current id, so an existing object can be updated from
        // a partial map.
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
            this.modif = (Long) properties.get("modif");

        if (properties.containsKey("code") == true)
            this.code = (String) properties.get("code");

        if (properties.containsKey("name") == true)
            this.name = (String) properties.get("name");

        if (properties.containsKey("descr") == true)
            this.description = (String) properties.get("descr");

        if (properties.containsKey("ranking") == true)
            this.ranking = (Long) properties.get("ranking");

        if (properties.containsKey("address") == true)
            this.address = (String) properties.get("address");

        if (properties.containsKey("phone") == true)
            this.phone = (String) properties.get("phone");

        if (properties.containsKey("mobile") == true)
            this.mobile = (String) properties.get("mobile");

        if (properties.containsKey("website") == true)
            this.website = (String) properties.get("website");

        if (properties.containsKey("email") == true) {
            this.email = (String) properties.get("email");
        }
        // Coordinates must arrive as Double, because a Long here throws ClassCastException; a
        // stored null makes getLatLng return null.
        if (properties.containsKey("longitude") == true) {
            this.longitude = (Double) properties.get("longitude");
        }
        if (properties.containsKey("latitude") == true) {
            this.latitude = (Double) properties.get("latitude");
        }
        if (properties.containsKey("region") == true) {
            this.region = (String) properties.get("region");
        }
        if (properties.containsKey("longitude_sq") == true) {
            this.longitudeSq = (Long) properties.get("longitude_sq");
        }
        if (properties.containsKey("latitude_sq") == true) {
            this.latitudeSq = (Long) properties.get("latitude_sq");
        }
        // Flags are stored as integer columns, so any nonzero Long such as 1 or 2 becomes true and
        // 0 becomes false. The same rule applies to has_benefits, doc_managed, the campaign flag
        // and both monetizable flags below, and a present key with a null value throws on
        // unboxing.
        if (properties.containsKey("free") == true) {
            this.free = ((Long) properties.get("free")).longValue() != 0;
        }
        if (properties.containsKey("has_benefits") == true) {
            this.hasBenefits = ((Long) properties.get("has_benefits")).longValue() != 0;
        }
        if (properties.containsKey("doc_managed") == true) {
            this.docManaged = ((Long) properties.get("doc_managed")).longValue() != 0;
        }
        if (properties.containsKey("in_tiaki_freedom_camping_campaign") == true) {
            this.inTiakiFreedomCampingCampaign = ((Long) properties.get("in_tiaki_freedom_camping_campaign")).longValue() != 0;
        }
        if (properties.containsKey("direct_booking_affiliate_link") == true) {
            this.directBookingAffiliateLink = (String)properties.get("direct_booking_affiliate_link");
        }
        if (properties.containsKey("masterbrand_code") == true) {
            this.masterbrandCode = (String)properties.get("masterbrand_code");
        }
        if (properties.containsKey("primary_activity_code") == true) {
            this.primaryActivityCode = (String)properties.get("primary_activity_code");
        }
        if (properties.containsKey("rankings_count") == true) {
            this.rankingsCount = (Long)properties.get("rankings_count");
        }
        if (properties.containsKey("enquire_url") == true) {
            this.enquireUrl = (String)properties.get("enquire_url");
        }
        if (properties.containsKey("enquire_label") == true) {
            this.enquireLabel = (String)properties.get("enquire_label");
        }
        if (properties.containsKey("inquiry_url") == true) {
            this.inquiryUrl = (String)properties.get("inquiry_url");
        }
        if (properties.containsKey("inquiry_label") == true) {
            this.inquiryLabel = (String)properties.get("inquiry_label");
        }
        if (properties.containsKey("direct_booking_url") == true) {
            this.directBookingUrl = (String)properties.get("direct_booking_url");
        }
        if (properties.containsKey("direct_booking_label") == true) {
            this.directBookingLabel = (String)properties.get("direct_booking_label");
        }
        if (properties.containsKey("website_url") == true) {
            this.websiteUrl = (String)properties.get("website_url");
        }
        if (properties.containsKey("website_label") == true) {
            this.websiteLabel = (String)properties.get("website_label");
        }
        if (properties.containsKey("experience_url") == true) {
            this.experienceUrl = (String)properties.get("experience_url");
        }
        if (properties.containsKey("new_ranking_url") == true) {
            this.newRankingUrl = (String)properties.get("new_ranking_url");
        }

        // counts are looked up by this experience's id
        this.rankingCount = RankingDao.countForObject(this.id);
        // These lookups use whatever id is set at this point, so they must follow the _id branch;
        // without an _id key, a new object counts rows for id 0.
        this.favoriteCount = FavoriteDao.countForObject(this.id);
        // ImageDao returns an int, which is boxed here, so imagesCount is non-null after this
        // method returns normally.
        this.imagesCount = Long.valueOf(ImageDao.countForObject(this.id));

        if (properties.containsKey("marker_icon_url") == true) {
            this.markerIconUrl = (String)properties.get("marker_icon_url");
        }

        if (properties.containsKey("monetizable_with_benefits") == true) {
            this.monetizableWithBenefits =
                    ((Long)properties.get("monetizable_with_benefits"))
                            .longValue() != 0;
        }
        if (properties.containsKey("monetizable") == true) {
            this.monetizable =
                    ((Long)properties.get("monetizable"))
                            .longValue() != 0;
        }
        if (properties.containsKey("region_code") == true) {
            this.regionCode = (String)properties.get("region_code");
        }
        if (properties.containsKey("thumbnail_url") == true) {
            this.thumbnailUrl = (String)properties.get("thumbnail_url");
        }
        if (properties.containsKey("primary_name") == true) {
            this.primaryName = (String)properties.get("primary_name");
        }
        if (properties.containsKey("secondary_name") == true) {
            this.secondaryName = (String)properties.get("secondary_name");
        }
        if (properties.containsKey("new_suggestion_url") == true) {
            this.newSuggestionUrl = (String)properties.get("new_suggestion_url");
        }

        Log.d(LOG_TAG, "find():experience.code " + this.code);

        return this;
    }

    /**
     * The same identifier goes under both experience_id and item_id, the two code values may be
     * null, and hasBenefits becomes the text TRUE or FALSE rather than a boolean.
     */
    public Bundle analyticsParameters() {
        Bundle bundle = new Bundle();
        bundle.putString("experience_id", this.getAnalyticsIdentifier());
        bundle.putString("item_id", this.getAnalyticsIdentifier());
        bundle.putString("experience__masterbrand", this.masterbrandCode);
        bundle.putString("experience__primary_activity", this.primaryActivityCode);
        bundle.putString("experience__has_benefits", (this.hasBenefits) ? "TRUE" : "FALSE");

        return bundle;
    }

    public ArrayList<Image> allImages() {
        return ImageDao.allForObject(this.id);
    }
    public ArrayList<ObjectFeature> allObjectFeatures() {
        return ObjectFeatureDao.allForObject(this.id);
    }

    /**
     * Returns exactly what getNewRankingBaseUrl returns, so both share one fallback order.
     */
    public String getNewRankingUrl() {
        return getNewRankingBaseUrl();
    }

    /**
     * Prefers code and otherwise falls back to the numeric id; for example, id 42 with no code
     * gives the string 42.
     */
    public String getAnalyticsIdentifier() {
        if (this.code != null)
            return this.code;
        return String.valueOf(this.id);
    }

    public boolean hasRankings() {
        return this.getRankingsCount() > 0;
    }

    /**
     * Uses the stored count when it is set; when imagesCount is null, it asks ImageDao again on
     * every call.
     */
    public int getImagesCount() {
        if (this.imagesCount != null)
            return this.imagesCount.intValue();
        else
            return ImageDao.countForObject(this.id);
    }
    /**
     * Prefers the rankings_count value from the map over counting rows in RankingDao, so the two
     * sources can disagree; hasRankings and rankingsCountAsString both go through this method.
     */
    public int getRankingsCount() {
        if (this.rankingsCount != null)
            return this.rankingsCount.intValue();
        else
            return RankingDao.countForObject(this.id);
    }

    /**
     * Loads the one and many templates and lets Localization.pluralFormat choose by count, passing
     * many as both its third and fourth argument; count is then the only argument to
     * String.format.
     */
    public String rankingsCountAsString() {
        String one = Localization.getString("experience_info_count_reviews_title_one");
        String many = Localization.getString("experience_info_count_reviews_title_many");

        int count = this.getRankingsCount();

        return String.format(Localization.pluralFormat(count, one, many, many), count);
    }

    /**
     * Appends a percent sign to ranking, so 87 becomes 87%; because ranking is a boxed Long, an
     * unset value yields the text null%.
     */
    public String rankingPercentageAsString() {
        return this.ranking + "%";
    }

    public int getProductsCount() {
        return ProductDao.countForObject(this.id);
    }

    public boolean hasFavorites() {
        return this.favoriteCount > 0;
    }

    /**
     * Unboxes imagesCount directly, with no DAO fallback as in getImagesCount.
     */
    public boolean hasImages() {
        return this.imagesCount > 0;
    }
    public boolean isDocManaged() {
        return this.docManaged;
    }

    /**
     * Returns null unless both coordinates are set; otherwise both are unboxed into a new LatLng.
     */
    public LatLng getLatLng() {
        if (this.longitude == null || this.latitude == null) {
            return null;
        }
        double lat = this.latitude;
        double lng = this.longitude;
        return new LatLng(lat, lng);
    }

    /**
     * Tries three sources in order: the explicit new_ranking_url, then experienceUrl with
     * /rankings/new appended, then a path on a fixed host built from id. For example, id 7 with
     * neither URL set gives a path ending in /experiences/7/rankings/new.
     */
    public String getNewRankingBaseUrl() {
        if (this.newRankingUrl != null) {
            return this.newRankingUrl;
        } else if (this.experienceUrl != null) {
            return this.experienceUrl + "/rankings/new";
        } else {
            return "https://www.experiences.example/experiences/"+this.id+"/rankings/new";
        }
    }

    /**
     * Uses the same fallback as getNewRankingBaseUrl without the rankings suffix: experienceUrl if
     * it is set, otherwise the fixed-host path ending in the id.
     */
    public String getProfileUrl() {
        if (this.experienceUrl != null) {
            return this.experienceUrl;
        } else {
            return "https://www.experiences.example/experiences/"+this.id;
        }
    }
}
