package com.bravebex.item;

import android.view.View;

/**
* Listener for clicks on a clickable part of a text line.
*/
public interface TextLinkClickListener {

	/**
	 * Called with the view that was clicked and the text of the part that was clicked.
	 */
	void onTextLinkClick(View textView, String clickedString);

}
