/*
 * Launcher screen that passes MainActivity's class to the base launcher.
 */
package com.obletra.life_hackersha;

import com.telrarex.vkapp.LauncherActivity;

public class StartActivity extends LauncherActivity
{
	public StartActivity()
	{
		super(MainActivity.class);
	}
}
