/*
 * Keeps sections for a sectioned list, each a header plus a list of items, in two SparseArrays
 * keyed by the same section number. A counter gives the key the next add uses. add writes both
 * arrays at that key and moves it on; reset clears both and sets it to 0; update takes over
 * another map's arrays and sets the counter to their size. While no section exists, lookups return
 * a null header or an empty list.
 */
package com.qualeto.android.model.domain;

import android.util.SparseArray;

import java.util.Collections;
import java.util.List;

public class SectionMap<K, V> {
	private SparseArray<K> sectionHeaders = new SparseArray<K>();
	private SparseArray<List<V>> sectionData = new SparseArray<List<V>>();
	/**
	 * Key for the next add; it starts at 0, and only the section keys 0 to section-1 are in use.
	 */
	private int section;

	public void update(SectionMap<K, V> sectionMap) {
		setSectionHeaders(sectionMap.getSectionHeaders());
		setSectionData(sectionMap.getSectionData());
		// Takes over the other map's arrays without copying them. With keys 0..n-1, the next add
		// appends a new section n.
		setSection(count());
	}

	public void setSectionHeaders(SparseArray<K> sectionHeaders) {
		this.sectionHeaders = sectionHeaders;
	}

	public void setSectionData(SparseArray<List<V>> sectionData) {
		this.sectionData = sectionData;
	}

	public void setSection(int section) {
		this.section = section;
	}

	public SparseArray<K> getSectionHeaders() {
		return sectionHeaders;
	}

	/**
	 * Null when empty. Otherwise SparseArray.get also returns null for a key that was never added.
	 */
	public K getHeader(int section) {
		return isEmpty() ? null : sectionHeaders.get(section);
	}

	public SparseArray<List<V>> getSectionData() {
		return sectionData;
	}

	/**
	 * An empty list when there are no sections. For a missing key in a non-empty map,
	 * SparseArray.get returns null.
	 */
	public List<V> getData(int section) {
		return isEmpty() ? Collections.<V> emptyList() : sectionData
				.get(section);
	}

	/**
	 * The caller's list is stored as is. The unchecked cast is only a compile-time widening, and
	 * no copy is made. Example: after reset, add(h, items) writes key 0 in both arrays and moves
	 * section to 1.
	 */
	@SuppressWarnings("unchecked")
	public void add(K header, List<? extends V> data) {
		sectionHeaders.put(section, header);
		sectionData.put(section, (List<V>) data);
		section++;
	}

	public void reset() {
		sectionHeaders.clear();
		sectionData.clear();
		section = 0;
	}

	public int count() {
		return sectionData.size();
	}

	/**
	 * Relies on getData, so for a key that was never added to a non-empty map the null list makes
	 * size() throw NullPointerException.
	 */
	public int count(int section) {
		return isEmpty() ? 0 : getData(section).size();
	}

	public boolean isEmpty() {
		return count() == 0;
	}
}
