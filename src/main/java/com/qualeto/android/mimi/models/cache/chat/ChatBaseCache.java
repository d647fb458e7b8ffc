/*
 * Caches chat bases by chat id in front of a DAO, filling the map on the first read of each id.
 * Each write updates the map, saves through the DAO, then notifies observers with the chat id, or
 * with null for a batch.
 */
package com.qualeto.android.mimi.models.cache.chat;

import android.database.sqlite.SQLiteDatabase;

import com.qualeto.android.mimi.models.cache.ObservableCache;
import com.qualeto.android.mimi.models.dao.chat.ChatBaseDao;
import com.qualeto.android.mimi.models.entities.chat.ChatBase;
import com.qualeto.android.mimi.util.AppUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChatBaseCache extends ObservableCache
{
	private ChatBaseDao chatBaseDao;
	private Map<String, ChatBase> basesById;

	public ChatBaseCache(SQLiteDatabase db)
	{
		chatBaseDao = new ChatBaseDao(db);
		basesById = new HashMap<String, ChatBase>();
	}
	
	public ChatBase getBase(String chatId)
	{
		// Uses containsKey rather than a null check, so a chat with no stored base is cached as
		// null and not queried again until saveBase or saveBases stores one.
		if (!basesById.containsKey(chatId))
        {
		    ChatBase base = chatBaseDao.findByChatId(chatId);
		    basesById.put(chatId, base);
        }
		
		return basesById.get(chatId);
	}
	
	public void setMaxAsReadId(String chatId, String maxAsReadId)
	{
		ChatBase base = getBase(chatId);
		// An unknown chat is skipped: nothing is saved and no observer hears of it.
		if (base != null)
		{
			base.setMaxAsReadId(maxAsReadId);
			chatBaseDao.save(base);
			notifyObservers(ChangeType.UPDATE, chatId);
		}
	}
	
	public void saveBases(List<? extends ChatBase> bases)
	{
	    // An empty list does nothing, so observers never get an empty batch notification.
	    if (!AppUtils.isCollectionEmpty(bases))
        {
	        for (ChatBase base : bases)
	        {
	            basesById.put(base.getChatId(), base);
	        }
	        
	        chatBaseDao.saveAll(bases);
	        
	        notifyObservers(ChangeType.BATCH_UPDATE, null);
        }
	}
	
	public void saveBase(ChatBase base)
	{
	    if (base != null)
	    {
	        basesById.put(base.getChatId(), base);
	        chatBaseDao.save(base);
	        
	        notifyObservers(ChangeType.UPDATE, base.getChatId());
	    }
	}
}
