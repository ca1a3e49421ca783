/*
 * Streams a URL into a named file on a new thread using OkHttp, then posts back to the main looper
 * to launch an install intent through a FileProvider content URI. Failures in either stage are
 * logged and shown as a long toast, also on the main thread. The method returns at once, and the
 * caller gets no completion signal. A file that already has the same name is replaced.
 */
package com.drabera.jaras;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Downloads a file into the public Downloads folder on a background thread and then opens the
 * package installer for it.
 */
public class FileDownloader {

    private String TAG = "FileDownloader";

    public void downloadFile(final Context context, final Activity activity, final String url, final String fileName) {
        // This handler on the main looper lets the toasts and startActivity run on the UI thread,
        // not on the download thread.
        final Handler mainHandler = new Handler(Looper.getMainLooper());

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                    // The mkdirs result is ignored. If the folder cannot be created, opening the
                    // output stream throws, and the download-failure toast is shown.
                    dir.mkdirs();
                    final File file = new File(dir, fileName);

                    // The connect timeout is 30 s and the read timeout is 60 s between reads, so a
                    // stalled transfer fails instead of holding the thread forever.
                    OkHttpClient client = new OkHttpClient.Builder()
                            .connectTimeout(30, TimeUnit.SECONDS)
                            .readTimeout(60, TimeUnit.SECONDS)
                            .build();
                    Request request = new Request.Builder().url(url).build();

                    try (Response response = client.newCall(request).execute()) {
                        // A non-2xx response is turned into an exception so it shares the failure
                        // toast, for example showing "HTTP 404".
                        if (!response.isSuccessful())
                            throw new Exception("HTTP " + response.code());

                        // Copies in 8192-byte chunks until read returns -1. Try-with-resources
                        // closes both streams and then the response, even when a write throws.
                        try (InputStream in = response.body().byteStream();
                             OutputStream out = new FileOutputStream(file)) {
                            byte[] buffer = new byte[8192];
                            int count;
                            while ((count = in.read(buffer)) != -1) {
                                out.write(buffer, 0, count);
                            }
                        }
                    }
                    Log.i(TAG, "Downloaded " + file.getAbsolutePath() + " (" + file.length() + " bytes)");

                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // The authority is the package name plus ".provider" and must
                                // match the app's declared FileProvider. The installer reads the
                                // file only through this content URI and the read grant added
                                // below.
                                Uri apkUri = FileProvider.getUriForFile(context, context.getPackageName() + ".provider", file);
                                Intent install = new Intent(Intent.ACTION_VIEW);
                                install.setDataAndType(apkUri, "application/vnd.android.package-archive");
                                // NEW_TASK is needed because context may not be an activity.
                                // READ_URI_PERMISSION lets the installer open the content URI.
                                install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
                                context.startActivity(install);
                            } catch (Exception e) {
                                Log.i(TAG, "Install failed: " + e);
                                Toast.makeText(context, "خطا در نصب: " + e.getMessage(), Toast.LENGTH_LONG).show();
                            }
                        }
                    });
                } catch (final Exception e) {
                    Log.i(TAG, "Download failed: " + e);
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(context, "خطا در دریافت نسخه جدید: " + e.getMessage(), Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }).start();
    }
}
