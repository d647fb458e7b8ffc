/*
 * Builds a feed page's display list. Secrets come from the base module, and guidances and
 * promotions are placed at their display positions. setGuidances and setPromotions fill the two
 * extra lists, and updateFeeds then rebuilds feeds from all three. isEmpty also takes the status
 * flags and the contact authorization state into account.
 */
package com.qualeto.android.model.domain;

import android.util.SparseArray;

import com.qualeto.android.util.Utils;
import com.qualeto.mimi.model.domain.mobile.MobileGuidance;
import com.qualeto.mimi.model.domain.mobile.MobilePromotion;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.BooleanUtils;

public class FeedModule extends BaseFeedModule {
    
    /**
     * Values for contactAuthorizationState; 0 (authorized) is the only state isEmpty accepts as
     * empty.
     */
    public static final int CONTACT_AUTHORIZATION_STATE_AUTHORIZED = 0;

    public static final int CONTACT_AUTHORIZATION_STATE_PROCESSING = 1;

    public static final int CONTACT_AUTHORIZATION_STATE_UNAUTHORIZED = 2;

    private Boolean buildingFeed;
    private Boolean smallCircle;
    private Integer numHides;
    private List<Guidance> guidances;
    private List<MobilePromotion> promotions;
    private String pageMark;
    private int contactAuthorizationState;
    /**
     * Rebuilt by updateFeeds and returned live by getFeeds. It mixes secret objects with Guidance
     * and MobilePromotion entries.
     */
    private List<Object> feeds = new ArrayList<Object>();
    private boolean showOrgCard;

    public Boolean getBuildingFeed() {
        return buildingFeed;
    }

    public void setBuildingFeed(Boolean buildingFeed) {
        this.buildingFeed = buildingFeed;
    }
    
    public Boolean getSmallCircle() {
        return smallCircle;
    }
    
    public void setSmallCircle(Boolean smallCircle) {
        this.smallCircle = smallCircle;
    }

    public Integer getNumHides() {
        return numHides;
    }

    public void setNumHides(Integer numHides) {
        this.numHides = numHides;
    }

    /**
     * Creates and stores an empty list on first call, so later calls return the same list.
     */
    public List<Guidance> getGuidances() {
        if (guidances == null) {
            guidances = new ArrayList<Guidance>();
        }
        return guidances;
    }

    /**
     * Replaces the list with one Guidance per entry, built from the entry's key, 0 and the entry's
     * list, in ascending key order.
     */
    public void setGuidances(SparseArray<List<MobileGuidance>> guids) {
        int size = guids.size();
        guidances = new ArrayList<Guidance>(size);
        for(int i = 0; i < size; i++) {
            guidances.add(new Guidance(guids.keyAt(i), 0, guids.valueAt(i)));
        }
    }
    
    /**
     * Requires promotions and guidances to be set, since their sizes are read directly. It merges
     * the two lists by display position, like a sorted merge, into one position-keyed map. On a
     * tie the promotion is taken first. A position already taken moves up by one: a guidance and a
     * promotion both at 3 end at 4 and 3. These moves rewrite the objects' own positions, so a
     * second call starts from the moved values.
     */
    public void updateFeeds() {
        feeds.clear();
        feeds.addAll(getSecrets());

        int promotionsSize = promotions.size();
        int guidancesSize = guidances.size();
        SparseArray<Object> notSecretFeeds = new SparseArray<Object>(promotionsSize + guidancesSize);
        int promotionIndex = 0;
        int guidanceIndex = 0;
        for (; promotionIndex < promotionsSize && guidanceIndex < guidancesSize; ) {
            Guidance guid = guidances.get(guidanceIndex);
            int guidDisplayPos = guid.getDisplayPosition();
            MobilePromotion promo = promotions.get(promotionIndex);
            int promoDisplayPos = promo.getDisplayPosition();
            if (guidDisplayPos < promoDisplayPos) {
                if (notSecretFeeds.indexOfKey(guidDisplayPos) >= 0) {
                    guid.setDisplayPosition(guidDisplayPos + 1);
                }
                notSecretFeeds.append(guid.getDisplayPosition(), guid);
                guidanceIndex++;
            } else {
                if (notSecretFeeds.indexOfKey(promoDisplayPos) >= 0) {
                    promo.setDisplayPosition(promoDisplayPos + 1);
                }
                notSecretFeeds.append(promo.getDisplayPosition(), promo);
                promotionIndex++;
            }
        }
        // One list is used up; the other's remaining items are placed with the same move-by-one
        // rule.
        if (guidanceIndex == guidancesSize) {
            for (; promotionIndex < promotionsSize; promotionIndex++) {
                MobilePromotion promo = promotions.get(promotionIndex);
                int promoDisplayPos = promo.getDisplayPosition();
                if (notSecretFeeds.indexOfKey(promoDisplayPos) >= 0) {
                    promo.setDisplayPosition(promoDisplayPos + 1);
                }
                notSecretFeeds.append(promo.getDisplayPosition(), promo);
            }
        } else {
            for (; guidanceIndex < guidancesSize; guidanceIndex++) {
                Guidance guid = guidances.get(guidanceIndex);
                int guidDisplayPos = guid.getDisplayPosition();
                if (notSecretFeeds.indexOfKey(guidDisplayPos) >= 0) {
                    guid.setDisplayPosition(guidDisplayPos + 1);
                }
                notSecretFeeds.append(guid.getDisplayPosition(), guid);
            }
        }
        // Inserts in ascending position. Earlier inserts shift later items, so positions index the
        // final list. With 5 secrets, a guidance at 2 and a promotion at 6, the guidance goes in
        // (size 6), then 6 >= 6 stops the loop and the promotion is not shown.
        int notSecretFeedSize = notSecretFeeds.size();
        for (int i = 0; i < notSecretFeedSize; i++) {
            int displayPosition = notSecretFeeds.keyAt(i);
            if (displayPosition >= feeds.size()) {
                break;
            }
            feeds.add(displayPosition, notSecretFeeds.valueAt(i));
        }
    }

    /**
     * When promotions is null, returns a new list that isn't stored, so adding to it leaves the
     * module unchanged.
     */
    public List<MobilePromotion> getPromotions() {
        return promotions == null ? new ArrayList<MobilePromotion>() : promotions;
    }

    public void setPromotions(List<MobilePromotion> promotions) {
        this.promotions = promotions;
    }

    /**
     * 返回指定位置的Guidance引导
     */
    public Guidance getGuidance(int position) {
        // Throws if setGuidances or getGuidances has not created the list yet.
        return guidances.get(position);
    }

    public String getPageMark() {
        return pageMark;
    }

    public void setPageMark(String pageMark) {
        this.pageMark = pageMark;
    }

    public int getContactAuthorizationState() {
        return contactAuthorizationState;
    }

    public void setContactAuthorizationState(int contactAuthorizationState) {
        this.contactAuthorizationState = contactAuthorizationState;
    }
    
    /**
     * Reads the showOrgCard flag.
     */
    public boolean isOrg() {
        return showOrgCard;
    }

    public void setOrg(boolean org) {
        this.showOrgCard = org;
    }

    public List<Object> getFeeds() {
        return feeds;
    }

    /**
     * Empty only with no secrets, guidances or promotions, both flags false or null, and the state
     * authorized. A PROCESSING or UNAUTHORIZED state alone makes the module non-empty.
     */
    @Override
    public boolean isEmpty() {
        return Utils.isEmpty(getSecrets()) && Utils.isEmpty(guidances) && Utils.isEmpty(promotions) 
                && !BooleanUtils.toBoolean(buildingFeed) && !BooleanUtils.toBoolean(smallCircle)
                && contactAuthorizationState == CONTACT_AUTHORIZATION_STATE_AUTHORIZED;
    }

    @Override
    public String toString() {
        return "FeedModule [buildingFeed=" + buildingFeed + ", smallCircle=" + smallCircle
                + ", numHides=" + numHides + ", guidances=" + guidances + ", promotions="
                + promotions + ", pageMark=" + pageMark + ", contactAuthorizationState="
                + contactAuthorizationState + ", feeds=" + feeds + ", showOrgCard=" + showOrgCard
                + "]";
    }
}
