/*
 * Handler that forwards each message to a MessageHandler held only through a weak reference, so
 * the handler does not keep its target alive; once the target is collected, messages are dropped.
 */
package com.draravel.deviantart.core;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

public class StaticHandler extends Handler {

	public static interface MessageHandler {
		public void handleMessage(Message msg);
	}

	private final WeakReference<MessageHandler> mMsgHandler;

	public StaticHandler(MessageHandler msgHandler) {
		mMsgHandler = new WeakReference<MessageHandler>(msgHandler);
	}

	@Override
	public void handleMessage(Message msg) {
		MessageHandler msgHandler = mMsgHandler.get();

		if (msgHandler != null)
			msgHandler.handleMessage(msg);
	}
}
