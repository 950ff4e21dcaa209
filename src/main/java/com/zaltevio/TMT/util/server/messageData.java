/*
 * Pairs an action class with its priority as one entry in PMHandler's queue.
 */
package com.zaltevio.TMT.util.server;

final class messageData
{
	public Class<?> action;
	public byte priority;

	public messageData(Class<?> mAction, byte mPriority)
	{
		this.action = mAction;
		this.priority = mPriority;
	}
}
