package app.concert.ticket;

public class LocationSuccessListener implements c.e.a.a.k.d_2
{
	public LocationSuccessListener(ScanFragment f)
	{
	}

	@Override
	public void b( Object result )
	{
		// nothing to do when the settings check succeeds
		c.e.a.a.h.c_2 response = (c.e.a.a.h.c_2) result;
	}
}
