package com.daltator.wififree.messages;

/**
 * Implemented by the component that displays the unread message count.
 */
public interface MessageController {
	/**
	 * Refreshes unread messages count with the given number.
	 * 
	 * @param count
	 */
	public void refreshUnreadMessages(int count);
}
