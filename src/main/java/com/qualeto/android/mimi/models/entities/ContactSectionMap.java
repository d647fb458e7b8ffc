/*
 * Builds a sectioned contact list in a fixed order: optional extra sections, then up to seven
 * recent contacts, then contacts grouped by the uppercased first letter of their sort key, with
 * non-letters under "#". update clears the map and rebuilds it from the current fields, so changes
 * to contacts, recent contacts or extra sections take effect only after it runs. headerIndexer
 * records which section positions carry letter headers for a side index, leaving out extra and
 * recent sections. getSectionForHeaderIndexer turns an entry of that index into a list row
 * position.
 */
package com.qualeto.android.mimi.models.entities;

import android.util.SparseArray;

import com.qualeto.android.mimi.util.AppUtils;
import com.qualeto.android.model.domain.SectionMap;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class ContactSectionMap extends SectionMap<String, Contact> {

	private static final String NON_LETTER_HEADER = "#";

	/**
	 * Besides labelling the section, this text is used to keep the recent section out of the side
	 * index.
	 */
	private static final String RECENT_CONTACTS_HEADER = "最近联系人";
	// 最近联系人默认显示7个
	private static final int RECENT_CONTACT_MAX_COUNT = 7;

	protected List<Contact> contacts;
	protected List<Contact> recentContacts;
	private List<ContactSection> extraContactSections;

	protected SparseArray<String> headerIndexer;

	/**
	 * Calls update while contacts is still null, so the map starts empty.
	 */
	public ContactSectionMap() {
		super();
		update();
	}

	/**
	 * Does not call update, so callers must call it before reading sections.
	 */
	public ContactSectionMap(List<Contact> contacts, List<Contact> recentContacts) {
		super();
		this.contacts = contacts;
		this.recentContacts = recentContacts;
	}

	/**
	 * 设置额外的联系人分组，这些分组排在"最近联系人"和其他联系人之前。
	 * 
	 * @param contactSections
	 */
	public void addContactSection(List<ContactSection> contactSections) {
		// Replaces any earlier list rather than adding to it, and is used only at the next update.
		this.extraContactSections = contactSections;
	}

	public List<Contact> getContacts() {
		return contacts;
	}

	public List<Contact> getRecentContacts() {
		return recentContacts;
	}

	/**
	 * Moves the contact to the front and trims the list to seven. For example, a contact at index
	 * 3 of seven is moved to index 0 and the count stays seven. Sections change only after update.
	 */
	public void addRecentContact(Contact recentContact) {
		if (this.recentContacts == null) {
			this.recentContacts = new ArrayList<Contact>();
		}
		// contains and remove use Contact.equals, which compares all four fields, so a contact
		// whose sort key differs counts as a new entry.
		if (recentContacts.contains(recentContact)) {
			recentContacts.remove(recentContact);
		}
		recentContacts.add(0, recentContact);
		recentContacts = AppUtils.takeFirst(recentContacts, RECENT_CONTACT_MAX_COUNT);
	}

	/**
	 * Built lazily on first access if update never produced it.
	 */
	public SparseArray<String> getHeadersIndexer() {
		if (headerIndexer == null) {
			updateHeaderIndexer();
		}
		return headerIndexer;
	}

	/**
	 * 根据headerIndexer返回section index
	 * 
	 * @param headerIndexer
	 *            ListView 右侧headerIndexer
	 * @return 对应的ListView Position
	 */
	public int getSectionForHeaderIndexer(int headerIndexer) {
		// 找到映射的Index
		int mapIndex = this.headerIndexer.keyAt(headerIndexer);
		// Counts the rows before section mapIndex, each section's header and contacts: sections of
		// 3, 5 and 2 with mapIndex 1 give 4. headerIndexer must be built first.
		SparseArray<List<Contact>> sectionData = getSectionData();
		int position = mapIndex;

		// 遍历计算真实位置
		for (int index = mapIndex - 1; index >= 0; index--) {
			position += sectionData.valueAt(index).size();
		}

		return position;
	}

	private void appendRecentContacts() {
		if (!AppUtils.isCollectionEmpty(recentContacts)) {
			add(RECENT_CONTACTS_HEADER, recentContacts);
		}
	}

	/**
	 * Groups runs of contacts that share a first letter, so a letter that appears again later in
	 * the list starts a second section. The list therefore needs to be sorted by sort key to get
	 * one section per letter.
	 */
	private void appendContacts() {
		// 根据拼音进行分组
		String preSectionKey = null;
		List<Contact> nameStartWithSectionContacts = new ArrayList<Contact>();
		for (Contact contact : contacts) {
			// An empty sort key makes substring throw. That happens when both the name and the
			// phone number are empty strings.
			String sectionKey = contact.getSortKey().substring(0, 1).toUpperCase();
			char sectionChar = sectionKey.charAt(0);
			// "zhang" gives "Z", while "3abc" or a letter outside A to Z after uppercasing goes
			// under "#".
			sectionKey = (sectionChar >= 'A' && sectionChar <= 'Z') ? sectionKey : NON_LETTER_HEADER;

			if (!StringUtils.equals(preSectionKey, sectionKey)) {
				// 不是第一次
				if (preSectionKey != null) {
					appendContacts(preSectionKey, nameStartWithSectionContacts);
				}
			} else {
				sectionKey = preSectionKey;
			}
			nameStartWithSectionContacts.add(contact);

			// 处理末尾分组
			if (contacts.indexOf(contact) == contacts.size() - 1) {
				appendContacts(sectionKey, nameStartWithSectionContacts);
			}
			preSectionKey = sectionKey;
		}
	}

	/**
	 * With an empty or null contact list the map stays empty, even if extra or recent sections
	 * exist, and headerIndexer is left as it was.
	 */
	public ContactSectionMap update() {
		// 更新
		this.reset();

		if (!AppUtils.isCollectionEmpty(contacts)) {
			appendExtraContacts();
			appendRecentContacts();
			appendContacts();

			// 更新header indexer
			updateHeaderIndexer();
		}

		return this;
	}

	private void appendExtraContacts() {
		if (!AppUtils.isCollectionEmpty(extraContactSections)) {
			for (ContactSection extraContactSection : extraContactSections) {
				add(extraContactSection.getHeaderDesc(), extraContactSection.getContacts());
			}
		}
	}

	private void appendContacts(String sectionKey, List<Contact> nameStartWithSectionContacts) {
		// Copies the buffer because the same list is cleared and reused for the next letter.
		add(sectionKey, new ArrayList<Contact>(nameStartWithSectionContacts));
		nameStartWithSectionContacts.clear();
	}

	/**
	 * Reads headers by keys 0 to size-1, which assumes sections are keyed by consecutive position.
	 * The side index keeps each section's original position as its key.
	 */
	private void updateHeaderIndexer() {
		headerIndexer = new SparseArray<String>();
		SparseArray<String> sectionHeaders = getSectionHeaders();
		for (int index = 0; index < sectionHeaders.size(); index++) {
			String headerDesc = sectionHeaders.get(index);
			if (belongHeaderIndexer(headerDesc)) {
				headerIndexer.append(index, headerDesc);
			}
		}
	}

	/**
	 * Both branches end with the same recent-header test, and only extra section headers add
	 * further exclusions.
	 */
	private boolean belongHeaderIndexer(String headerDesc) {
		if (!AppUtils.isCollectionEmpty(extraContactSections)) {
			for (ContactSection contactSection : extraContactSections) {
				if (StringUtils.equals(headerDesc, contactSection.getHeaderDesc())) {
					return false;
				}
			}

			return !RECENT_CONTACTS_HEADER.equals(headerDesc);
		} else {
			return !RECENT_CONTACTS_HEADER.equals(headerDesc);
		}
	}

	public static class ContactSection {
		private String headerDesc;
		private List<Contact> contacts;

		public ContactSection(String headerDesc, List<Contact> contacts) {
			super();
			this.headerDesc = headerDesc;
			this.contacts = contacts;
		}

		public String getHeaderDesc() {
			return headerDesc;
		}

		public List<Contact> getContacts() {
			return contacts;
		}
	}
}
