/*
 * Runs an AsyncTask behind a progress dialog. onPreExecute shows the dialog with preExecuteMsg,
 * doInBackground here does nothing and returns null, and onPostExecute dismisses the dialog.
 */
package se.welrenex.myev;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

public class TaskWrapper extends AsyncTask<Integer, Void, Void> {

	protected final ProgressDialog dialog;
	protected final Context ctx;
	
	protected String preExecuteMsg = "";
	protected String postExecuteMsg = "";

	public TaskWrapper(Context ctx, String preExecuteMsg) {
		this.dialog = new ProgressDialog(ctx);
		this.ctx = ctx;
		this.preExecuteMsg = preExecuteMsg;
	}
	
	protected void setPostExecuteMsg(String msg) {
		postExecuteMsg = msg;
	}

	@Override
	protected void onPreExecute() {
		dialog.setMessage(preExecuteMsg);
		dialog.show();
	}

	@Override
	protected Void doInBackground(final Integer... args) {
		return null;
	}

	@Override
	protected void onPostExecute(final Void unused) {
		if (dialog.isShowing()) {
			dialog.dismiss();
		}
		// A toast appears only when setPostExecuteMsg has stored a non-empty message before
		// completion.
		if (!postExecuteMsg.equals("")) {
			Toast.makeText(ctx.getApplicationContext(), postExecuteMsg, Toast.LENGTH_SHORT)
				.show();
		}
	}
}
