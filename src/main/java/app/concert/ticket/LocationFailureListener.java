package app.concert.ticket;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.IntentSender;

import com.google.android.gms.common.api.Status;

public class LocationFailureListener implements c.e.a.a.k.c_2
{
	public LocationFailureListener(ScanFragment f)
	{
		fragment = f;
	}

	public final ScanFragment fragment;

	@Override
	public void a( Exception e )
	{
		if ( e instanceof c.e.a.a.d.m.h )
		{
			try
			{
				// let the user resolve the location settings
				c.e.a.a.d.m.b_2 apiException = (c.e.a.a.d.m.h) e;
				Activity activity = fragment.k();
				Status status = apiException.b;
				if ( status.d() )
				{
					PendingIntent resolution = status.e;
					c.e.a.a.d.n.l.l( resolution );
					activity.startIntentSenderForResult( resolution.getIntentSender(), ScanFragment.RESULT_ENABLE_LOCATION_SETTINGS, null, 0, 0, 0 );
				}
			}
			catch ( IntentSender.SendIntentException e2 )
			{
			}
		}
	}
}
