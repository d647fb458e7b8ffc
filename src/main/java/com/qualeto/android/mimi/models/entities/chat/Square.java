/*
 * Models a square as one category plus its group chats. It builds these from network
 * SquareListResp.SquareResp objects, using SquareGroupChatCategory for the category and AppUtils
 * for the chat list.
 */
package com.qualeto.android.mimi.models.entities.chat;

import com.qualeto.android.mimi.network.domain.SquareListResp;
import com.qualeto.android.mimi.util.AppUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 广场
 * 
 */
public class Square implements Serializable {

	private static final long serialVersionUID = 6468574064522807039L;

	/*
	 * 广场分类
	 */
	private SquareGroupChatCategory category;
	
	/*
	 * 群聊
	 */
	private List<GroupChat> groupChats;

	/**
	 * This constructor is package-private, so outside code gets instances only through
	 * parseSquare.
	 */
	Square() {

	}

	public SquareGroupChatCategory getCategory() {
		return category;
	}

	public void setCategory(SquareGroupChatCategory category) {
		this.category = category;
	}

	public List<GroupChat> getGroupChats() {
		return groupChats;
	}

	public void setGroupChats(List<GroupChat> groupChats) {
		this.groupChats = groupChats;
	}

	/**
	 * 转化为Square
	 * 
	 * @param square
	 */
	public static Square parseSquare(SquareListResp.SquareResp square) {

		// A null response maps to a null Square, not to an empty one.
		if (square == null) {
			return null;
		}

		Square model = new Square();
		model.category = SquareGroupChatCategory
				.parseSquareGroupChatCategory(square.getCategory());
		model.groupChats = AppUtils.toGroupChats(square.getGroupChats());

		return model;
	}

	/**
	 * 转化为Square列表
	 * 
	 * @param squareList
	 */
	public static List<Square> parseSquares(List<SquareListResp.SquareResp> squareList) {

		// squareList must not be null, because the for-each loop would throw. Null entries become
		// null elements, so the result keeps the input's size and order.
		List<Square> squares = new ArrayList<Square>();
		for (SquareListResp.SquareResp square : squareList) {
			squares.add(parseSquare(square));
		}

		return squares;
	}
}
