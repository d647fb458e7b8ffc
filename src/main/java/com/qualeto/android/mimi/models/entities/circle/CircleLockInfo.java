/*
 * Holds a circle's lock figures, which are the member count, secret count and minimum member count
 * needed to unlock, together with the circle they belong to. Two factories build it from a server
 * MobileCircleLockInfo. One converts the circle from its server form, and the other takes a circle
 * that is already local.
 */
package com.qualeto.android.mimi.models.entities.circle;

import com.qualeto.mimi.model.domain.mobile.MobileCircle;
import com.qualeto.mimi.model.domain.mobile.MobileCircleLockInfo;

/**
 * 圈子锁定信息实体
 *
 */
public class CircleLockInfo {
	
    private Circle circle;
	
	/*
	 * 成员个数
	 */
	private int memberCount;
	
	/*
	 * 秘密个数
	 */
	private int secretCount;
	
	/*
	 * 最小解锁所需成员数
	 */
	private int minUnlockMemberCount;
	
	/**
	 * The counts read 0 and the circle is null until they are set.
	 */
	public CircleLockInfo(){
		
	}
	
	public CircleLockInfo(Circle circle, int memberCount, int secretCount, int minUnlockMemberCount){
		this.circle = circle;
		this.memberCount = memberCount;
		this.secretCount = secretCount;
		this.minUnlockMemberCount = minUnlockMemberCount;
	}
	
	public int getMemberCount() {
		return memberCount;
	}

	public void setMemberCount(int memberCount) {
		this.memberCount = memberCount;
	}

	public int getSecretCount() {
		return secretCount;
	}

	public void setSecretCount(int secretCount) {
		this.secretCount = secretCount;
	}

	public int getMinUnlockMemberCount() {
		return minUnlockMemberCount;
	}

	public void setMinUnlockMemberCount(int minUnlockMemberCount) {
		this.minUnlockMemberCount = minUnlockMemberCount;
	}

	public Circle getCircle() {
		return circle;
	}

	public void setCircle(Circle circle) {
		this.circle = circle;
	}

    /**
     * 转化为CircleLockInfo
     * @param mobileCircle
     * @param mobileCircleLockInfo
     */
    public static CircleLockInfo parseCircleLockInfo(MobileCircle mobileCircle, MobileCircleLockInfo mobileCircleLockInfo){
        // A missing lock info gives null even when the circle is present.
        if (mobileCircleLockInfo == null) {
            return null;
        }

        CircleLockInfo model = new CircleLockInfo();
        model.setMemberCount(mobileCircleLockInfo.getMemberCount());
        model.setMinUnlockMemberCount(mobileCircleLockInfo.getMinUnlockMemberCount());
        model.setSecretCount(mobileCircleLockInfo.getSecretCount());
        // Circle.parseCircle returns null for a null circle or an unmapped circle type, so the
        // result can carry a null circle while the counts are filled in.
        model.setCircle(Circle.parseCircle(mobileCircle));

        return model;
    }

    /**
     * 转化为CircleLockInfo
     * @param circle
     * @param mobileCircleLockInfo
     */
    public static CircleLockInfo parseCircleLockInfo(Circle circle, MobileCircleLockInfo mobileCircleLockInfo){
        // As in the other overload, a null lock info gives null whatever the circle.
        if (mobileCircleLockInfo == null) {
            return null;
        }

        CircleLockInfo model = new CircleLockInfo();
        model.setMemberCount(mobileCircleLockInfo.getMemberCount());
        model.setMinUnlockMemberCount(mobileCircleLockInfo.getMinUnlockMemberCount());
        model.setSecretCount(mobileCircleLockInfo.getSecretCount());
        // The given circle is stored as the same reference, so later changes to it show through
        // this object.
        model.setCircle(circle);

        return model;
    }

}
