/*
 * Fans out instant-messaging messages to java.util.Observable observers through one lazily
 * created, double-checked singleton. Creating the instance registers it as a TIMManager message
 * listener, so init() or another getInstance call must run before messages can reach observers.
 * Each incoming message, and each manual refresh with a null argument, becomes one observer
 * notification.
 */
package com.ralberen.tiexincha.imlisten;

import com.tencent.TIMManager;
import com.tencent.TIMMessage;
import com.tencent.TIMMessageListener;

import java.util.List;
import java.util.Observable;

public class ImSessionHelper extends Observable implements TIMMessageListener {

	private static volatile ImSessionHelper instance = null;
	
	private ImSessionHelper() {
		TIMManager.getInstance().addMessageListener(this);
	}

	public static ImSessionHelper getInstance() {
		if (instance == null) {
			synchronized (ImSessionHelper.class) {
				if (instance == null) {
					instance = new ImSessionHelper();
				}
			}
		}

		return instance;
	}

	public static void init() {
		getInstance();
	}

	public void onRefresh() {
		notifyMessage(null);
	}
	
	public void notifyMessage(TIMMessage msg){
		setChanged();
		notifyObservers(msg);
	}

	//pass new messages to observers
	@Override
	public boolean onNewMessages(List<TIMMessage> msgs) {
		for (TIMMessage msg : msgs) {
			// Observable clears its changed flag after notifying, so it has to be set again before
			// every message.
			setChanged();
			notifyObservers(msg);
		}
		return false;
	}
	
	
}
