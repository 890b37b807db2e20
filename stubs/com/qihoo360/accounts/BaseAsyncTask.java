// Stand-in for the 360 account SDK's com.qihoo360.accounts.BaseAsyncTask (SDK not served by any
// registry). Callers subclass it with doInBackground/onPostExecute and call execute(), so it is
// Android's AsyncTask.
package com.qihoo360.accounts;

import android.os.AsyncTask;

public abstract class BaseAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
}
