/*
 * Orders comments by floor number, ascending or descending according to the Sort given at
 * construction.
 */
package com.qualeto.android.mimi.models;

import com.qualeto.android.mimi.models.entities.secret.Comment;
import com.qualeto.android.mimi.models.entities.secret.Sort;

import java.util.Comparator;

public class FloorComparator implements Comparator<Comment> {
	private Sort sort;
	@Override
	public int compare(Comment lhs, Comment rhs) {
		return compareFloors(lhs,rhs);
	}
	
	/**
	 *
	 * @param sort 比较顺序，正序或倒序
	 */
	public FloorComparator(Sort sort) {
		this.sort=sort;
	}
	
	/**
	 * 比较楼层顺序
	 * 
	 * @param lhs
	 * @param rhs
	 * @return
	 */
	public int compareFloors(Comment lhs,Comment rhs){
		if(sort==Sort.ASC){
			return lhs.getFloor()-rhs.getFloor();
		}else if(sort==Sort.DESC){
			return rhs.getFloor()-lhs.getFloor();
		}else{
			// Any other Sort value, including null, makes every pair compare equal, so a stable
			// sort such as Collections.sort keeps the input order.
			return 0;
		}
	}
}
