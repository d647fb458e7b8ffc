/*
 * Holds three integer counts: a member count, a secret count and a minimum unlock member count.
 * They are set once by the constructor and read through getters; the fields have package access
 * and no setters.
 */
package com.qualeto.mimi.model.domain.mobile;

public class MobileCircleLockInfo {
    int memberCount;
    int secretCount;
    int minUnlockMemberCount;

    MobileCircleLockInfo() {
    }

    public MobileCircleLockInfo(int memberCount, int secretCount, int minUnlockMemberCount) {
        this.memberCount = memberCount;
        this.secretCount = secretCount;
        this.minUnlockMemberCount = minUnlockMemberCount;
    }

    public int getMemberCount() {
        return memberCount;
    }

    public int getSecretCount() {
        return secretCount;
    }

    public int getMinUnlockMemberCount() {
        return minUnlockMemberCount;
    }

    @Override
    public String toString() {
        return "MobileCircleLockInfo [memberCount=" + memberCount + ", secretCount=" + secretCount + ", minUnlockMemberCount=" + minUnlockMemberCount + "]";
    }
    
}
