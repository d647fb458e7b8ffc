/*
 * Holds all chat sessions in one list, loaded from the session DAO at construction and kept
 * ordered by last update time, newest first. Each session carries a page-flag bit mask, and
 * replacing or clearing a page clears its bit and drops sessions left with no other flag. Unread
 * counts of knock and group-application sessions are mirrored into local summary sessions with
 * fixed ids. Most writes go through the DAO and end in sortSessions, which re-sorts and broadcasts
 * a batch update.
 */
package com.qualeto.android.mimi.models.cache.chat;

import android.database.sqlite.SQLiteDatabase;

import com.qualeto.android.mimi.models.cache.ObservableCache;
import com.qualeto.android.mimi.models.dao.chat.ChatSessionDao;
import com.qualeto.android.mimi.models.entities.chat.ChatSession;
import com.qualeto.android.mimi.util.AppUtils;

import org.apache.commons.lang.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class SessionCache extends ObservableCache
{
	private ChatSessionDao sessionDao;
    private List<ChatSession> sessions;
    private SessionComparator comparator;

	public SessionCache(SQLiteDatabase db)
	{
		sessionDao = new ChatSessionDao(db);
        comparator = new SessionComparator();
        this.sessions = sessionDao.loadAll();
	}
	
	/**
	 * Every call notifies observers, so saveSession and setLastUpdateTime always send a batch
	 * update on top of any other notification.
	 */
	private void sortSessions()
	{
	    Collections.sort(sessions, comparator);
	    notifyObservers(ChangeType.BATCH_UPDATE, null);
	}

	public boolean isEmpty()
	{
	    return AppUtils.isCollectionEmpty(sessions);
	}
	
	/**
	 * Returns a new list holding the same session objects, so changing a session through it
	 * changes the cache.
	 */
	public List<ChatSession> getSessionsByFlag(int pageFlag)
	{
	    List<ChatSession> matches = new ArrayList<ChatSession>();
	    for (ChatSession session : sessions)
	    {
	        if (AppUtils.hasFlag(session.getPageFlag(), pageFlag))
	        {
	            matches.add(session);
	        }
	    }
	    
	    return matches;
	}
	
	/**
	 * Linear scan by id; a null id or no match gives null.
	 */
	public ChatSession getSession(String sessionId)
	{
	    if (sessionId != null)
	    {
	        for (ChatSession session : sessions)
	        {
	            if (StringUtils.equals(session.getSessionId(), sessionId))
	            {
	                return session;
	            }
	        }
	    }
        
        return null;
	}
	
	/**
	 * Rebuilds the page from newSessions. A session whose flag equals pageFlag alone is dropped;
	 * others lose that bit and are kept, so with pageFlag 1 a flag of 3 becomes 2 and a flag of 1
	 * is dropped.
	 */
	public void setSessionsForFlag(int pageFlag, List<ChatSession> newSessions)
	{
	    List<ChatSession> existingSessions = new ArrayList<ChatSession>();
	    
	    for (ChatSession existing : sessions)
	    {
	        if (existing.getPageFlag() != pageFlag)
	        {
	            existing.setPageFlag(existing.getPageFlag() & ~pageFlag);
	            existingSessions.add(existing);
	        }
	    }
	    
	    for (ChatSession incoming : newSessions)
	    {
	        // An incoming session that matches a kept one gains its other flags, and the kept copy
	        // is removed so the id appears once; the break right after the remove stops the loop
	        // from continuing over the changed list.
	        for (ChatSession existing : existingSessions)
            {
                if (StringUtils.equals(incoming.getSessionId(), existing.getSessionId()))
                {
                    incoming.setPageFlag(incoming.getPageFlag() | existing.getPageFlag());
                    existingSessions.remove(existing);
                    break;
                }
            }
	    }
	    
	    sessions.clear();
	    sessions.addAll(newSessions);
        sessions.addAll(existingSessions);
        
        // The whole table is rewritten from the merged list before sorting.
        sessionDao.deleteAll();
        sessionDao.saveAll(sessions);
        
        sortSessions();
	}
	
	public void saveSession(ChatSession session)
	{
	    // Replaces any cached session with the same id; the identity check skips the remove and
	    // add when the caller passes the cached instance itself. It is always saved and re-sorted.
	    ChatSession existing = getSession(session.getSessionId());
	    if (existing == null)
	    {
	        sessions.add(session);
	    }
	    else if (existing != session)
	    {
	        sessions.remove(existing);
            sessions.add(session);
	    }
	    
	    sessionDao.save(session);
	    sortSessions();
	}
	
	public class SessionComparator implements Comparator
	{
        @Override
        public int compare(Object lhs, Object rhs)
        {
            return compareByLastUpdate((ChatSession) lhs, (ChatSession) rhs);
        }
        
        /**
         * Orders by descending last update time and returns the sign rather than casting the long
         * difference to int, which could overflow; with o1 at 100 and o2 at 200 the result is 1,
         * so o1 sorts after o2.
         */
        public int compareByLastUpdate(ChatSession o1, ChatSession o2)
        {
            long diff = o2.getLastUpdateTime() - o1.getLastUpdateTime();
            return diff > 0 ? 1 : diff < 0 ? -1 : 0;
        }
	}
	
	public void removeSession(String sessionId)
	{
	    ChatSession session = getSession(sessionId);
	    if (session != null)
	    {
	        sessions.remove(session);
	        sessionDao.deleteSession(session);
	        notifyObservers(ChangeType.DELETE, session.getSessionId());
	        
	        // A removed knock session with unread messages takes its count off the knock summary,
	        // floored at zero: a summary of 5 minus 3 leaves 2.
	        if (session.getUnreadCount() > 0 && AppUtils.hasFlag(session.getPageFlag(), ChatSession.PageFlags.NEARBY_KNOCK))
            {
                ChatSession knockSession = getSession("local_session_id_knock");
                if (knockSession != null)
                {
                    long unreadCount = Math.max(0, knockSession.getUnreadCount() - session.getUnreadCount());
                    setUnreadCount(knockSession.getSessionId(), unreadCount);
                    notifyObservers(ChangeType.UPDATE, knockSession.getSessionId());
                }
            }
	    }
	}
	
	public void clearPageFlag(int pageFlag)
	{
	    // The iterator is needed so sessions can be removed while the list is being walked.
	    for (Iterator<ChatSession> iter = sessions.iterator(); iter.hasNext();)
	    {
	        ChatSession session = iter.next();
	        if (AppUtils.hasFlag(session.getPageFlag(), pageFlag))
	        {
	            // A session on only this page is deleted; one that is also on other pages just
	            // loses the bit and is saved.
	            if (session.getPageFlag() == pageFlag)
	            {
	                iter.remove();
	                sessionDao.deleteSession(session);
	            }
	            else
	            {
	                session.setPageFlag(session.getPageFlag() & ~pageFlag);
	                sessionDao.save(session);
	            }
	        }
	    }
	    
	    notifyObservers(ChangeType.BATCH_UPDATE, null);
	}
	
	public void clearKnockUnread()
	{
	    List<ChatSession> knockSessions = getSessionsByFlag(ChatSession.PageFlags.NEARBY_KNOCK);
	    for (ChatSession knock : knockSessions)
	    {
	        knock.setUnreadCount(0);
	    }
	    sessionDao.saveAll(knockSessions);
	    
	    // The summary is zeroed last; setUnreadCount does nothing if it is already zero.
	    setUnreadCount("local_session_id_knock", 0);
	    notifyObservers(ChangeType.BATCH_UPDATE, null);
	}

	public void setUnreadCount(String sessionId, long unreadCount)
	{
		ChatSession session = getSession(sessionId);
		if (session != null && session.getUnreadCount() != unreadCount)
		{
		    // diff is positive when the count drops: 4 to 1 gives 3, taking a summary of 10 down
		    // to 7; a rise gives a negative diff that adds to the summary.
		    long diff = session.getUnreadCount() - unreadCount;
		    
			session.setUnreadCount(unreadCount);
			sessionDao.save(session);
			
			// Keep the aggregated unread count of the local summary session in step
			ChatSession unreadCountSession = null;
			// The knock flag wins when a session carries both flags, so only one summary is
			// adjusted.
			if (AppUtils.hasFlag(session.getPageFlag(), ChatSession.PageFlags.NEARBY_KNOCK))
			{
			    unreadCountSession = getSession("local_session_id_knock");
			}
			else if (AppUtils.hasFlag(session.getPageFlag(), ChatSession.PageFlags.GROUP_APPLICATION))
			{
			    unreadCountSession = getSession("local_session_id_group_application");
			}
			
			if (unreadCountSession != null)
            {
			    unreadCountSession.setUnreadCount(Math.max(0, unreadCountSession.getUnreadCount() - diff));
                // saveSession also persists the summary, re-sorts the list and broadcasts a batch
                // update.
                saveSession(unreadCountSession);
            }
			
			notifyObservers(ChangeType.UPDATE, session.getSessionId());
		}
	}
	
	public void setLastUpdateTime(String sessionId, long lastUpdateTime, boolean needSave)
	{
		ChatSession session = getSession(sessionId);
		if (session != null)
		{
			session.setLastUpdateTime(lastUpdateTime);
			// Without needSave the new time lives only in memory, yet the list is still re-sorted
			// and observers are notified.
			if (needSave)
			{
			    sessionDao.save(session);
			}
			sortSessions();
		}
	}
}
