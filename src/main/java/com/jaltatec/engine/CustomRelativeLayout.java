package com.jaltatec.engine;

import android.content.Context;
import android.widget.RelativeLayout;

/**
 * The game layout that MainActivity shows and that GL2JNILib.createView adds the GL view to.
 */
public class CustomRelativeLayout extends RelativeLayout {

	/**
	 * There is only the Context constructor, so the layout is built in code and cannot be inflated
	 * from XML.
	 */
	public CustomRelativeLayout(Context context) {
		super(context);
	}
}
