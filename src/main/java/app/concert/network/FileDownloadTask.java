/*
 * Downloads one URL on a background thread while holding a partial wake lock, taken in
 * onPreExecute and released in onPostExecute or onCancelled. doInBackground writes the bytes to
 * outputFile when one is given; otherwise it keeps the body in memory as UTF-8 text in
 * resultContent. It returns null on success or an error string otherwise. onPostExecute shows
 * errors in a toast and tells the listener. On success, the listener receives resultContent, or
 * the output file path when bytes went to a file. The listener must be assigned before execute to
 * get any callback.
 */
package app.concert.network;

import android.content.Context;
import android.os.AsyncTask;
import android.os.PowerManager;
import android.util.Log;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** 백그라운드 파일(JSON) 다운로드 클래스 */
public class FileDownloadTask extends AsyncTask<String, Integer, String> {
	public Context context;
	public File outputFile;
	public PowerManager.WakeLock mWakeLock;

	public String resultContent;
	public DownloadListener listener;

	public FileDownloadTask(Context context, File outputFile) {
		this.context = context;
		this.outputFile = outputFile;
		this.resultContent = null;
		this.listener = null;
		Log.i("DownloadTask", "Constructor done");
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		// KEEP THE CPU ON
		PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		// Released in onPostExecute, or in onCancelled when the task is cancelled.
		mWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, FileDownloadTask.class.getName());
		mWakeLock.acquire();
	}

	@Override
	protected String doInBackground(String... url) {
		InputStream input = null;
		OutputStream output = null;
		HttpURLConnection connection = null;

		// Passed as FileOutputStream's append flag, so false truncates an existing file instead of
		// adding to it.
		boolean overwrite = false;
		Log.i("Download", "URL : " + url[0]);
		try {
			URL urlConnection = new URL(url[0]);
			connection = (HttpURLConnection) urlConnection.openConnection();
			connection.connect();

			// EXPECT HTTP 200 OK, SO WE DON'T MISTAKENLY SAVE ERROR REPORT
			// INSTEAD OF THE FILE
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				// A non-null return makes onPostExecute take the error path; the finally block
				// still disconnects.
				return "Server returned HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage();
			}
			// This is -1 when the server sends no length, and then no progress is published.
			int fileLength = connection.getContentLength();
			Log.i("DownloadTask", "Response " + connection.getResponseCode() + ", SIZE="+fileLength);

			input = connection.getInputStream();
			output = null;
			if (this.outputFile!=null) {
				output = new FileOutputStream(outputFile, overwrite);
			}
			byte data[] = new byte[4096];
			ByteArrayOutputStream content = new ByteArrayOutputStream();
			long total = 0;
			int count;
			while ((count = input.read(data)) != -1) {
				// Returning after cancel means AsyncTask calls onCancelled instead of
				// onPostExecute, so the listener hears nothing.
				if (isCancelled()) {
					Log.i("DownloadTask", "Cancelled");
					input.close();
					return null;
				}
				if (output==null) {
					// SPECIAL CASE - CONTENT ONLY: keep everything received so far
					content.write(data, 0, count);
					// The whole buffer is re-decoded each chunk, so a multi-byte character split
					// across two reads comes out whole once its second half arrives.
					resultContent = content.toString("UTF-8");
				}
				total += count;
				// publishing the progress....
				if (fileLength > 0) // only if total length is known
					publishProgress((int) (total * 100 / (long)fileLength));
				if (output!=null)
					output.write(data, 0, count);
			}
			Log.i("DownloadTask", "FileLength="+fileLength + ", Recv Length="+total);
		} catch (Exception e) {
			// Any failure, including a bad URL, becomes the exception's text and goes to the error
			// path.
			return e.toString();
		} finally {
			try {
				if (output != null)
					output.close();
				if (input != null)
					input.close();
			} catch (IOException ignored) { }

			if (connection != null)
				connection.disconnect();
		}
		return null;
	}

	@Override
	protected void onProgressUpdate(Integer... progress) {
		super.onProgressUpdate(progress);
	}

	@Override
	protected void onCancelled(String result) {
		// Only the wake lock is released here; no toast or listener call happens on cancel.
		mWakeLock.release();
	}

	@Override
	protected void onPostExecute(String result) {
		Log.i("DownloadTask", "Work Done! PostExecute");
		mWakeLock.release();
		if (result != null) {
			Toast.makeText(context,"Download error: "+result, Toast.LENGTH_LONG).show();

			if (listener != null) {
				// The listener gets a fixed message, while the detailed result appears only in the
				// toast.
				listener.onDownloadError("Network error!");
			}
		} else {
			if (listener != null && result == null) {
				if (resultContent == null) {
					// In file mode resultContent is never set in the loop, so the listener gets
					// the file path; with no file and no bytes received it gets "".
					resultContent = outputFile != null ? outputFile.getAbsolutePath() : "";
				}
				listener.onDownloadSuccess(resultContent);
			}
		}
	}
}
