/*
 * Maps gender codes to a drawable icon and a display label, with UNKNOW as the fallback for an
 * empty code.
 */
package com.qualeto.android.mimi.models.entities.circle;

import com.qualeto.android.mimi.R;

import org.apache.commons.lang.StringUtils;

public enum GenderType {

    /**
     * The gender code of this constant is null, so gender() returns null for it and callers must
     * not assume the code is non-null.
     */
    UNKNOW(null, R.drawable.ic_gender_unknown, "未知"),

    MALE("MALE", R.drawable.ic_gender_male, "男"),

    FEMALE("FEMALE", R.drawable.ic_gender_female, "女");

    /**
     * Each constant passes its code, its icon resource id and its label, in that order.
     */
    GenderType(String gender, int genderIcon, String genderName) {
        this.gender = gender;
        this.genderIcon = genderIcon;
        this.genderName = genderName;
    }

    private String gender;
    private int genderIcon;
    private String genderName;

    public String gender() {
        return this.gender;
    }

    public int genderIcon() {
        return this.genderIcon;
    }

    public String getGenderName() {
        return genderName;
    }

    /**
     * When StringUtils.isEmpty(gender) is true, this yields UNKNOW. Otherwise valueOf throws
     * IllegalArgumentException for names other than "MALE", "FEMALE" or "UNKNOW".
     */
    public static GenderType valueOfGender(String gender) {
        return StringUtils.isEmpty(gender) ? UNKNOW : valueOf(gender);
    }
}
