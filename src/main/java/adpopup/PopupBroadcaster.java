/*
 * Sends a synchronous local broadcast with the popup extra, browser origin and URL prefix, and
 * returns whether an acknowledgement arrived.
 */
package adpopup;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class PopupBroadcaster
{
	private final String popupExtra;
	private final String browserFrom;
	private final String urlPrefix;

	private boolean received = false;

	public PopupBroadcaster(String popupExtra, String browserFrom, String urlPrefix)
	{
		this.popupExtra = popupExtra;
		this.browserFrom = browserFrom;
		this.urlPrefix = urlPrefix;
	}

	public boolean sendPopup(Context base)
	{
		// The one-shot receiver is registered before sending so that an acknowledgement delivered
		// during the synchronous send is caught. It unregisters itself only when it fires.
		LocalBroadcastManager.getInstance(base).registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				if (context != null)
				{
					received = true;
					LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
				}
			}
		}, new IntentFilter("com.example.gamelibrary.POPUP_RECEIVED"));

		LocalBroadcastManager.getInstance(base).sendBroadcastSync(new Intent("com.example.gamelibrary.POPUP_ACTION")
				.putExtra("mobi.bgn.launcher.POPUP_EXTRA", popupExtra)
				.putExtra("mobi.bgn.launcher.BROWSER_FROM", browserFrom)
				.putExtra("urlPrefix", urlPrefix)
		);
		// received is never reset, so once any call has seen an acknowledgement, later calls also
		// return true.
		return received;
	}

}
