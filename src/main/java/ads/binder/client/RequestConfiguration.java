/*
 * Holds targeting values for a mediation request in final fields and returns four of them through
 * the MediationRequest getters.
 */
package ads.binder.client;

import android.location.Location;

import java.util.Date;
import java.util.Set;

import mediation.MediationRequest;

public final class RequestConfiguration implements MediationRequest {
    /**
     * Kept by reference, so the caller can still change the date after construction.
     */
    public final Date birthday;
    public final boolean testing;
    public final boolean designedForFamilies;
    public final Location location;
    /**
     * The caller's set is kept by reference, so later changes to it show through getKeywords.
     */
    public final Set keywords;
    /**
     * Returned unchanged by getRating; no range is checked.
     */
    public final int rating;
    public final int gender;

    public RequestConfiguration(Date birthday, int gender, Set keywords, Location location, boolean testing, int rating, boolean designedForFamilies, int i, String str) {
        this.birthday = birthday;
        this.gender = gender;
        this.keywords = keywords;
        this.location = location;
        this.testing = testing;
        this.rating = rating;
        this.designedForFamilies = designedForFamilies;
    }

    @Override
    public final boolean isDesignedForFamilies() {
        return this.designedForFamilies;
    }

    @Override
    public final boolean isTesting() {
        return this.testing;
    }

    @Override
    public final Set getKeywords() {
        return this.keywords;
    }

    @Override
    public final int getRating() {
        return this.rating;
    }
}
