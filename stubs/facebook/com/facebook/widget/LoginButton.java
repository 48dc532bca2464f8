package com.facebook.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import java.util.List;

/**
 * Stand-in for the Facebook SDK 3.x login button (see com.facebook.Session): it keeps the
 * permissions it is to ask for.
 */
public class LoginButton extends Button {

	/**
	 * Never read, and a click logs nobody in, unlike the SDK's button.
	 */
	private List<String> publishPermissions;

	public LoginButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setPublishPermissions(List<String> permissions) {
		publishPermissions = permissions;
	}
}
