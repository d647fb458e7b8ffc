/*
 * Keeps one shared holder for the signed-in user and for lists of nearby users grouped by
 * GenderType. Callers reach it through getInstance, which creates the holder on first use. clear
 * drops both kinds of data and the instance itself, so the next getInstance starts empty.
 * GenderType maps server gender strings to enum values and icon resources.
 */
package com.qualeto.android.model.datacenter;

import com.qualeto.android.mimi.R;
import com.qualeto.mimi.model.domain.mobile.MobileNearbyUser;

import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class NearbyUserDataCenter {

    /**
     * Null until the first getInstance call, and null again after clear.
     */
    private static NearbyUserDataCenter instance;
    private HashMap<GenderType, List<MobileNearbyUser>> mapNearbyUsers = new HashMap<>();
    private MobileNearbyUser loginUser;

    public static NearbyUserDataCenter getInstance() {
        if (instance == null) {
            instance = new NearbyUserDataCenter();
        }
        return instance;
    }

    private NearbyUserDataCenter() {
    }

    public void setLoginUser(MobileNearbyUser loginUser) {
        this.loginUser = loginUser;
    }

    public MobileNearbyUser getLoginUser() {
        return loginUser;
    }

    public List<MobileNearbyUser> getNearbyUsers(GenderType gender) {
        return mapNearbyUsers.get(gender);
    }

    /**
     * The first list stored for a gender is kept by reference. Later updates empty and refill that
     * same list, so a list returned earlier by getNearbyUsers shows the new users.
     */
    public void updateNearbyUsers(GenderType gender, List<MobileNearbyUser> newNearbyUsers) {
        List<MobileNearbyUser> nearbyUsers = mapNearbyUsers.get(gender);
        if (nearbyUsers == null) {
            mapNearbyUsers.put(gender, newNearbyUsers);
        } else {
            nearbyUsers.clear();
            nearbyUsers.addAll(newNearbyUsers);
        }
    }

    public void clear() {
        loginUser = null;
        mapNearbyUsers.clear();
        instance = null;
    }

    public static enum GenderType {
        /**
         * Holds a null string, so gender() returns null for this constant.
         */
        UNKNOW(null, R.drawable.ic_gender_unknown),
        MALE("MALE", R.drawable.ic_gender_male),
        FEMALE("FEMALE", R.drawable.ic_gender_female);
        private String gender;
        private int genderIcon;

        private GenderType(String gender, int genderIcon) {
            this.gender = gender;
            this.genderIcon = genderIcon;
        }

        public String gender() {
            return gender;
        }

        public int genderIcon() {
            return genderIcon;
        }

        /**
         * Null or empty input gives UNKNOW. Any other text must match a constant name exactly,
         * such as "MALE"; otherwise Enum.valueOf throws IllegalArgumentException.
         */
        public static GenderType valueOfGender(String gender) {
            return StringUtils.isEmpty(gender) ? UNKNOW : valueOf(gender);
        }
    }
}
