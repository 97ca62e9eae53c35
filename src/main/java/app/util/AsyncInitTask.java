/*
 * AsyncTask whose background step does nothing and returns null; only its creation and execution
 * matter.
 */
package app.util;

import android.os.AsyncTask;

// Started once on the main thread so that AsyncTask is set up there.
class AsyncInitTask extends AsyncTask<String, Void, Void>
{
	@Override
	protected Void doInBackground(String... params)
	{
		return null;
	}
}
