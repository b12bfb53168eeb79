/*
 * Handles a failed location settings check. When the failure can be resolved, it opens the system
 * dialog so the user can turn location on, and the answer returns to the activity under
 * ScanFragment.RESULT_ENABLE_LOCATION_SETTINGS. Other failures, and a dialog that fails to launch,
 * are dropped.
 */
package app.concert.ticket;

import android.app.Activity;
import android.content.IntentSender;

import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.tasks.OnFailureListener;

public class LocationFailureListener implements OnFailureListener
{
	public LocationFailureListener(ScanFragment f)
	{
		fragment = f;
	}

	public final ScanFragment fragment;

	@Override
	public void onFailure( Exception e )
	{
		if ( e instanceof ResolvableApiException )
		{
			try
			{
				// let the user resolve the location settings
				ResolvableApiException apiException = (ResolvableApiException) e;
				Activity activity = fragment.getActivity();
				apiException.startResolutionForResult( activity, ScanFragment.RESULT_ENABLE_LOCATION_SETTINGS );
			}
			catch ( IntentSender.SendIntentException e2 )
			{
			}
		}
	}
}
