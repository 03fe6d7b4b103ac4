/*
 * Sets up the main feed screen: it fills the inherited wallRequest and app fields and the layout
 * before the base onCreate, then refreshes and loads data and activates Yandex Metrica.
 */
package com.obletra.life_hackersha;

import android.os.Build;
import android.os.Bundle;

import com.telrarex.vkapp.PostFeedActivity;
import com.yandex.metrica.YandexMetrica;

public class MainActivity extends PostFeedActivity
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// These are assigned before super.onCreate so the base initialisation sees them.
		wallRequest = new com.telrarex.vkapp.wall.WallRequest(getString(R.string.app_name), "YOUR_VK_APP_ID");
		wallRequest.getConfig().setEnabled(true);
		app = new com.telrarex.common.app.AppManager("com.obletra.life_hackersha", this, "LifeHackersha", "lh");
		// The layout is set before the base class initialisation runs
		setContentView(R.layout.main);
		super.onCreate(savedInstanceState);
		refreshList();
		loadData();

		// Відстеження активності для автоматичного визначення сеансів
		YandexMetrica.activate(getApplicationContext(), "YOUR_YANDEX_METRICA_API_KEY");
		// Auto-tracking is enabled only from API 14; older devices get activation alone.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
		{
			YandexMetrica.enableActivityAutoTracking(getApplication());
		}
	}
}
