/*
 * Contract for producing, or reusing through convertView, the row view for one ChatMessage inside
 * a parent.
 */
package com.qualeto.android.controller;

import android.view.View;
import android.view.ViewGroup;

import com.qualeto.android.model.domain.ChatMessage;

public interface IChatItemBuilder {
	public View getView(ChatMessage message,View convertView,ViewGroup parent);
}
