/*
 * Builds the feedback URL from the encrypted MSISDN and parameters and marks the request low
 * priority.
 */
package com.zaltevio.TMT.util.server;

public class Action_Feedback extends PostMessage2 {
	
	public Action_Feedback(){
		URL = (hostActivity.ServerPath+"mIntegration.FeedBack.cls"+"?@="+hostActivity.encMSISDN+"&@@="+hostActivity.currentEncParams);
		ACTION = ACTION_FEEDBACK;
		
		lowPriority = true;
	}
	
	public void performAction() {
	}
	
	
}
