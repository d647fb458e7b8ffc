/*
 * Keeps an in-memory list of message reports for each chat id and never reads or writes the
 * database. The list getter creates and stores an empty list on first use, and changes are
 * announced as batch updates for the chat.
 */
package com.qualeto.android.mimi.models.cache.chat;

import android.database.sqlite.SQLiteDatabase;

import com.qualeto.android.mimi.models.cache.ObservableCache;
import com.qualeto.android.mimi.models.entities.chat.ChatMessageReport;
import com.qualeto.android.mimi.models.entities.chat.ChatMsgTransientImg;

import org.apache.commons.lang.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ReportCache extends ObservableCache
{
	private HashMap<String, List<ChatMessageReport>> reportsByChat = new HashMap<String, List<ChatMessageReport>>();
	
	public ReportCache(SQLiteDatabase db)
	{
	}
	
	/**
	 * Returns the cached list itself; a null id gets a fresh list that is never stored.
	 */
	public List<ChatMessageReport> getReports(String chatId)
	{
		List<ChatMessageReport> reports;
		
		if (chatId == null)
		{
			reports = new ArrayList<ChatMessageReport>();
		}
		else
		{
			reports = reportsByChat.get(chatId);
			if (reports == null)
			{
				reports = new ArrayList<ChatMessageReport>();
				reportsByChat.put(chatId, reports);
			}
		}
		return reports;
	}
	
	public void setReports(String chatId, List<ChatMessageReport> reports)
	{
		// Stores the caller's list itself, so later changes the caller makes to it also appear in
		// the cache.
		reportsByChat.put(chatId, reports);
		notifyObservers(ChangeType.BATCH_UPDATE, chatId);
	}
	
	public void markTransientImageRead(String chatId, String msgId)
	{
	    List<ChatMessageReport> reports = getReports(chatId);
	    for (int i = 0, size = reports.size(); i < size; ++i)
	    {
	        ChatMessageReport report = reports.get(i);
            // Matches the report's own id against msgId and checks the type before the cast below;
            // only the first match is marked, and only in memory.
            if (report.getMessage().isTransientImage() && StringUtils.equals(report.getId(), msgId))
            {
                ((ChatMsgTransientImg) report.getMessage().getChatMsgItem()).setRead(true);
                notifyObservers(ChangeType.BATCH_UPDATE, chatId);
                break;
            }
	    }
	}
}
