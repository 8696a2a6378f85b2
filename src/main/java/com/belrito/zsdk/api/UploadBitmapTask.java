/*
 * Uploads a bitmap as a single-part multipart POST on an AsyncTask worker and reports the outcome
 * through an optional Callback. The request carries the access token and app key from
 * GameConfigManager. The image is encoded to bytes in memory, and the reply is read in full before
 * the callback is called.
 */
package com.belrito.zsdk.api;

import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.belrito.zsdk.component.GameConfigManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class UploadBitmapTask extends AsyncTask<Void, Void, Void> {
	/**
	 * Set by a constructor. With the two-argument constructor, callback stays null unless
	 * setCallback is called before the task runs, and a null callback drops the result.
	 */
	private String url;
	private Bitmap bitmap;
	private Callback callback;

	public UploadBitmapTask(String url, Bitmap bitmap) {
		this.url = url;
		this.bitmap = bitmap;
	}

	public UploadBitmapTask(String url, Bitmap bitmap, Callback callback) {
		this.url = url;
		this.bitmap = bitmap;
		this.callback = callback;
	}

	public void setCallback(Callback callback) {
		this.callback = callback;
	}

	@Override
	protected Void doInBackground(Void... params) {
		HttpURLConnection conn = null;
		OutputStream os = null;
		String end = "\r\n";
		String twoHyphens = "--";
		String boundary = "*****";
		// Whole seconds since the epoch, so a clock of 1234567890123 ms gives IMG_1234567890.JPG
		// as the part's filename.
		String timeStamp = String.valueOf((System.currentTimeMillis() / 1000));
		String imageName = "IMG_"+ timeStamp+ ".JPG";
		try {
			URL url = new URL(this.url);
			conn = (HttpURLConnection)
					url.openConnection();
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(false); //Post method so caching is not supported
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Connection", "Keep-Alive");
			conn.setRequestProperty("Content-Type", "multipart/form-data;boundary="
					+ boundary);
			conn.setRequestProperty("pzae-token", GameConfigManager.getInstance().getAccessToken());
			conn.setRequestProperty("pzae-appkey", GameConfigManager.getInstance().getAppKey());

			ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
			// PNG is lossless, so the quality value 100 does not change the bytes.
			this.bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
			byte[] byteArray =  byteArrayOutputStream.toByteArray();

			os = conn.getOutputStream();
			// The body is a boundary line, the part header, a blank line, the image bytes and
			// CRLF, then the boundary followed by -- to close the multipart body.
			os.write((twoHyphens + boundary + end).getBytes());
			os.write(("Content-Disposition: form-data; filename=\"" + imageName + "\"" + end).getBytes());
			os.write(end.getBytes());

			os.write(byteArray);
			os.write(end.getBytes());

			os.write((twoHyphens + boundary + twoHyphens + end).getBytes());

			// HttpURLConnection throws here for status 400 and above, so those replies reach
			// onFailure rather than onSuccess.
			InputStream is = conn.getInputStream();
			byte[] b = new byte[1024];
			String reply = "";
			int read;
			// The whole reply is collected before it is decoded, so a multi-byte UTF-8 character
			// split across two reads stays whole.
			ByteArrayOutputStream replyBytes = new ByteArrayOutputStream();
			while ((read = is.read(b)) >= 0) {replyBytes.write(b, 0, read);}
			reply = replyBytes.toString("UTF-8");
			// Drops a NUL character and the rest of its line, since '.' does not match line
			// terminators.
			reply = reply.replaceAll("\0.*", "");
			// Both callbacks run on the background thread inside doInBackground, not on the UI
			// thread.
			if (this.callback != null) {
				this.callback.onSuccess(conn.getResponseCode(), reply);
			}

		} catch (Exception e) {
			e.printStackTrace();
			if (this.callback != null) {
				this.callback.onFailure(e);
			}
		} finally {
			if (os != null) {
				try {
					os.flush();
					os.close();
				} catch (IOException e1) {
					// The outcome is already reported; a failed close is only logged.
					e1.printStackTrace();
				}
			}
			if (conn != null) {
				conn.disconnect();
			}
		}

		return null;
	}

	public interface Callback {
		void onSuccess(int responseCode, String responseMessage);
		void onFailure(Throwable e);
	}
}
