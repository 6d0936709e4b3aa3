/*
 * Decodes a data URL passed from the web page into a file in the public Downloads folder on a
 * background thread, then posts a notification that opens the file. doInBackground does the
 * decoding and writing, and on success also sets the notification builder and manager fields and
 * posts an indeterminate progress notification. onPostExecute reads those same fields on the main
 * thread, so whether they were set decides between updating that notification and showing a
 * failure toast. An AsyncTask can execute only once, so each download needs a new instance.
 */
package app.selnelin.android.web.async;

import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.FileProvider;
import android.util.Base64;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import app.selnelin.android.R;
import app.selnelin.android.activities.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FileDownloader extends AsyncTask<String, String, File> {

    private MainActivity mainActivity;
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManagerCompat notificationManager;

    /**
     * Every download posts under this one id, so a newer download notification replaces an older
     * one that is still showing.
     */
    private static final int notificationId = 1;

    public FileDownloader(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    // Do the long running operation
    @Override
    protected File doInBackground(final String... args) {
        // Any decode or write failure, including malformed base64 reported as
        // IllegalArgumentException, is swallowed and leaves the result null.
        File f = null;
        try {
            f = convertBase64FileAndSave(args[0]);
        } catch (IOException | IllegalArgumentException e) {
        }
        return f;
    }

    // This is called each time you call publishProgress()
    @Override
    protected void onProgressUpdate(String... progress) {

    }

    // This is called when doInBackground() is finished
    @Override
    protected void onPostExecute(File f) {
        // Both fields are set only after the file has been written and found to exist. If they are
        // null, the background step failed before that point, and a toast is the only feedback.
        if (notificationManager != null && notificationBuilder != null) {
            if (f == null) {
                notificationBuilder
                        .setSmallIcon(android.R.drawable.ic_menu_close_clear_cancel)
                        .setContentText("File download failed")
                        .setProgress(0, 0, false);

            } else {
                // Takes the text after the last dot, e.g. "pdf", and maps it back to a MIME type
                // for the viewer intent. The type may be null for an unknown extension.
                String ext = f.getName().substring(f.getName().lastIndexOf(".") + 1);
                String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);

                Intent i = new Intent();
                i.setAction(Intent.ACTION_VIEW);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    i.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    i.setDataAndType(FileProvider.getUriForFile(mainActivity, "app.selnelin.android.fileProvider", f), type);
                } else {
                    i.setDataAndType(Uri.fromFile(f), type);
                }

                PendingIntent pIntent = PendingIntent.getActivity(mainActivity, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
                // setAutoCancel removes the notification once the user taps it to open the file.
                notificationBuilder
                        .setContentIntent(pIntent)
                        .setSmallIcon(android.R.drawable.ic_menu_upload)
                        .setContentTitle(f.getName())
                        .setContentText("Open file")
                        .setProgress(0, 0, false)
                        .setAutoCancel(true);
            }
            notificationManager.notify(notificationId, notificationBuilder.build());
        } else {
            Toast.makeText(mainActivity, "File download failed", Toast.LENGTH_LONG).show();
        }
    }

    private File convertBase64FileAndSave(String base64Data) throws IOException {
        // Groups 1 and 2 take the MIME type and subtype, the greedy .* skips parameters such as
        // ";base64", and group 3 is everything after the last comma. For example,
        // "data:application/pdf;base64,JVBE" gives application, pdf and JVBE.
        String pattern = "^data:([a-zA-Z0-9]+)/([a-zA-Z0-9.+-]+).*,(.*)";
        Pattern r = Pattern.compile(pattern);
        Matcher m = r.matcher(base64Data);
        if (!m.find()) {
            Log.e("ContentValues", String.format("Wrong base64 string format: %s", base64Data));
            return null;
        } else {

            String ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(m.group(1) + "/" + m.group(2));
            // Known MIME types get their usual extension, and otherwise the subtype itself is
            // used, e.g. "x-foo" for application/x-foo. Slashes and colons in the locale's
            // date-time text become hyphens, so the name has no path separators or colons.
            String fileName = "Selnelin_download_" + DateFormat.getDateTimeInstance().format(new Date()).replaceAll("[/:]", "-") + "." + (ext != null ? ext : m.group(2));
            File file2Download = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/" + fileName);
            byte[] fileAsBytes = Base64.decode(m.group(3), Base64.DEFAULT);
            // Append is false, so an existing file with the same name is overwritten. The finally
            // block closes the stream even if the write throws.
            FileOutputStream os = new FileOutputStream(file2Download, false);
            try {
                os.write(fileAsBytes);
                os.flush();
            } finally {
                os.close();
            }

            if (file2Download.exists()) {
                notificationBuilder =
                        new NotificationCompat.Builder(mainActivity, mainActivity.getResources().getString(R.string.download_notification_channel_id))
                                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                                .setDefaults(NotificationCompat.DEFAULT_ALL)
                                .setWhen(System.currentTimeMillis())
                                .setContentText(fileName)
                                .setSmallIcon(android.R.drawable.ic_menu_upload)
                                .setProgress(0, 0, true);

                notificationManager = NotificationManagerCompat.from(mainActivity);

                // Issue the initial notification with an indeterminate progress bar
                notificationManager.notify(notificationId, notificationBuilder.build());

                return file2Download;
            }

        }
        return null;
    }

}
