/*
 * Serialises server requests so that only one PostMessage2 task runs at a time. runAction maps an
 * action code to a subclass and a priority, and setNewAction queues it and starts it if nothing is
 * running. popFromQueue instantiates the class at the end of the Vector and executes it. Each
 * task's doInBackground then calls actionComplete, which starts the next one. All of this state is
 * static and shared, and the methods that change it are synchronized on the class.
 */
package com.zaltevio.TMT.util.server;

import com.zaltevio.TMT.util.general.ApplicationFramework;

import java.util.Vector;

public class PMHandler extends ApplicationFramework {
    /**
     * Priorities decide where enqueueAction inserts an entry. CRITICAL goes to the end, which runs
     * next, and a repeated CRITICAL or SINGLE_INSTANCE entry of a class already queued is dropped.
     */
    private static final byte CRITICAL = 0;
    private static final byte NORMAL = 1;
    private static final byte SINGLETON = 3;
    private static final byte SINGLE_INSTANCE = 2;
    /*
     * Used to manage an action queue. Most action calls go via this handler
     * so that only ONE action is performed at any one time
     */
    private static PostMessage2 currentMessage;
    /**
     * Created by the first enqueueAction call; the last element is always the next one to run.
     */
    private static Vector<messageData> messageQueue;
    /**
     * Start time of currentMessage, used by the 10 s check in setNewAction.
     */
    private static long lastExecution = 0;

    /*
     * Used to add new actions. If no action is running, the next one is
     * started straight away. If the current action has been running for more
     * than 10s it is cancelled and the next queued action is started.
     */
    private static synchronized void setNewAction(Class<?> action, byte priority) {
        enqueueAction(action, priority);

        if (currentMessage == null) {
            popFromQueue();
        } else {
            // Example: a task started at 1000 ms and a new request at 11001 ms gives 10001 >
            // 10000, so the old task is cancelled and the end of the queue starts. Otherwise the
            // new entry waits for actionComplete.
            if ((System.currentTimeMillis() - lastExecution) > 10000) {
                currentMessage.cancel(true);
                currentMessage = null;
                popFromQueue();
            }
        }
    }

    private static void enqueueAction(Class<?> action, byte priority) {
        messageData messageBundle = new messageData(action, priority);

        if (messageQueue == null)
            messageQueue = new Vector<messageData>();

        boolean tmpFound = false;
        // Only a non-empty queue is ordered by priority; the first entry is appended whatever its
        // priority.
        if (messageQueue.size() > 0) {
            // Actions are taken from the end of the queue, so the end runs first.
            // CRITICAL goes to the end, NORMAL and SINGLE_INSTANCE to the front
            // (behind a leading SINGLETON), SINGLETON replaces a leading SINGLETON.
            switch (priority) {
                case CRITICAL:
                    for (messageData md : messageQueue) {
                        if (md.action.equals(messageBundle.action)) {
                            tmpFound = true;
                            break;
                        }
                    }
                    if (!tmpFound)
                        messageQueue.insertElementAt(messageBundle, messageQueue.size());
                    break;
                case NORMAL:
                    // Example: a queue [SINGLETON P, A] given NORMAL N becomes [P, N, A]. Since
                    // the end runs first, N runs after A but before P.
                    if (messageQueue.elementAt(0).priority == SINGLETON)
                        messageQueue.insertElementAt(messageBundle, 1);
                    else
                        messageQueue.insertElementAt(messageBundle, 0);
                    break;
                case SINGLE_INSTANCE:
                    for (messageData md : messageQueue) {
                        if (md.action.equals(messageBundle.action)) {
                            tmpFound = true;
                            break;
                        }
                    }
                    if (!tmpFound) {
                        if (messageQueue.elementAt(0).priority == SINGLETON)
                            messageQueue.insertElementAt(messageBundle, 1);
                        else
                            messageQueue.insertElementAt(messageBundle, 0);
                    }
                    break;
                case SINGLETON:
                    // Only the priority is compared, so a new SINGLETON of any class overwrites a
                    // waiting SINGLETON of another class; for example, a queued Action_Balance at
                    // index 0 is replaced by Action_TopUp. A SINGLETON that is not at index 0 is
                    // not looked for.
                    if (messageQueue.elementAt(0).priority == SINGLETON)
                        messageQueue.setElementAt(messageBundle, 0);
                    else
                        messageQueue.insertElementAt(messageBundle, 0);
                    break;
            }
        }
        // Else add message to queue
        else {
            messageQueue.add(messageBundle);
        }
    }

    /*
     * Called when an action has completed to take the next from the queue
	 */
    public static synchronized void actionComplete(boolean data) {
        // Called from each task's background thread. It blocks on the class lock while
        // popFromQueue is still running, so it cannot start the next action too early.
        currentMessage = null;
        popFromQueue();
    }


    /*
     * Takes the last action from the queue, runs it and removes it from the queue
	 */
    private static synchronized void popFromQueue() {
        if (messageQueue.size() > 0) {
            Class<?> action = messageQueue.lastElement().action;

            try {
                // Reflection needs a public no-argument constructor. Each action builds its URL
                // there, so request data is read now, at dequeue time.
                currentMessage = (PostMessage2) action.newInstance();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InstantiationException e) {
                e.printStackTrace();
            }

            lastExecution = System.currentTimeMillis();
            // The entry is removed only after execute. A task that finishes at once calls the
            // synchronized actionComplete, which cannot enter until this method returns, so the
            // removal always comes before the next pop.
            currentMessage.execute("LATERON");

            try {
                messageQueue.remove(messageQueue.size() - 1);
            } catch (ArrayIndexOutOfBoundsException e) {
                messageQueue.clear();
            }
        }
    }


    public static synchronized void runAction(int action) {
        if (action != PostMessage2.ACTION_SESSION) {
            // Without a session key, any other request cancels the running task and is replaced by
            // a session request; the requested action itself is not queued.
            if ("".equals(hostActivity.currentSessionKey)) {
                if (currentMessage != null)
                    currentMessage.cancel(true);
                action = PostMessage2.ACTION_SESSION;
            }
        }

        // An action code with no matching case queues nothing.
        switch (action) {
            case PostMessage2.ACTION_SESSION:
                setNewAction(Action_GetSession.class, CRITICAL);
                break;
            case PostMessage2.ACTION_PRICEGET:
                setNewAction(Action_PriceGet.class, SINGLETON);
                break;
            case PostMessage2.ACTION_PURCHASE:
                setNewAction(Action_Purchase.class, SINGLETON);
                break;
            case PostMessage2.ACTION_TOPUP:
                setNewAction(Action_TopUp.class, SINGLETON);
                break;
            case PostMessage2.ACTION_REGISTRATION:
                setNewAction(Action_Registration.class, CRITICAL);
                break;
            case PostMessage2.ACTION_BALANCE:
                setNewAction(Action_Balance.class, SINGLETON);
                break;
            case PostMessage2.ACTION_FEEDBACK:
                setNewAction(Action_Feedback.class, NORMAL);
                break;
            case PostMessage2.ACTION_CHANGEPIN:
                setNewAction(Action_ChangePin.class, CRITICAL);
                break;
            case PostMessage2.ACTION_CHECKTICKET:
                setNewAction(Action_CheckTicket.class, NORMAL);
                break;
            case PostMessage2.ACTION_STATUSUPDATE:
                setNewAction(Action_StatusUpdate.class, SINGLE_INSTANCE);
                break;
            case PostMessage2.ACTION_SELFCLIP:
                setNewAction(Action_SelfClip.class, CRITICAL);
                break;
        }
    }
}
