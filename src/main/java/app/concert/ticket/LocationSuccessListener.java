package app.concert.ticket;

import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.tasks.OnSuccessListener;

/**
 * The fragment argument is not kept. A passing settings check needs no action, because the scan is
 * started elsewhere.
 */
public class LocationSuccessListener implements OnSuccessListener<LocationSettingsResponse>
{
	public LocationSuccessListener(ScanFragment f)
	{
	}

	@Override
	public void onSuccess( LocationSettingsResponse response )
	{
		// nothing to do when the settings check succeeds
	}
}
