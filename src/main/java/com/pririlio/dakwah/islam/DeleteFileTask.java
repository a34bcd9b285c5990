package com.pririlio.dakwah.islam;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread and tells the callback on the main thread whether it was deleted.
 */
@SuppressWarnings("deprecation")
public class DeleteFileTask extends AsyncTask<String, Void, Boolean> {

	public interface Callback {
		void onComplete(boolean result);
	}

	private final Callback callback;

	public DeleteFileTask(Callback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		// Only the first path is used. File.delete gives false for a missing file or a directory
		// that still holds files.
		return new File(paths[0]).delete();
	}

	@Override
	protected void onPostExecute(Boolean result) {
		// Runs on the main thread after the delete, so the callback may touch the UI. It must not
		// be null.
		callback.onComplete(result);
	}
}
