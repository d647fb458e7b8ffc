/*
 * Maps a gender string to a constant with its icon and display name. UNKNOW has a null gender
 * string.
 */
package com.qualeto.android.model.domain;

import com.qualeto.android.mimi.R;

import org.apache.commons.lang.StringUtils;

public enum GenderType {
    UNKNOW(null, R.drawable.ic_gender_unknown, "未知"), 
    MALE("MALE", R.drawable.ic_gender_male, "男"), 
    FEMALE("FEMALE", R.drawable.ic_gender_female, "女");

    private String gender;
    private String genderName;
    private int genderIcon;

    private GenderType(String gender, int genderIcon, String genderName) {
        this.gender = gender;
        this.genderIcon = genderIcon;
        this.genderName = genderName;
    }

    public String gender() {
        return gender;
    }

    public int genderIcon() {
        return genderIcon;
    }

    public String getGenderName() {
        return genderName;
    }
    
    /**
     * A null or empty input gives UNKNOW. Otherwise Enum.valueOf matches the constant name
     * exactly: "MALE" works, but "male" or any other unknown text throws IllegalArgumentException.
     */
    public static GenderType valueOfGender(String g) {
        return StringUtils.isEmpty(g) ? UNKNOW : valueOf(g);
    }
}
