/*
 * Copies one playlist track into the public folder for ringtones, notifications or alarms, adds it
 * to the MediaStore with that kind's flag set and makes it the system default for that kind. Each
 * request runs on the IntentService worker thread, one at a time. Success sends
 * BROADCAST_RINGTONE_SET. Every failure sends BROADCAST_ERROR with a message, and a partly written
 * file is deleted.
 */
package com.quaredex.seribulagu.dangdutkoplo;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a playlist track the phone's ringtone, notification sound or alarm sound. The track (an
 * asset of the playlist's folder or a remote file) is copied into the shared folder for that kind
 * of sound, registered in the MediaStore as that kind and set as the default. The screens start
 * it with AUDIO_ITEM, AUDIO_FOLDER and RINGTONE_TYPE and listen for RINGTONE_SET and ERROR.
 */
public class SetRingtoneService extends IntentService {

    public static final String EXTRA_AUDIO_ITEM = "com.quaredex.seribulagu.dangdutkoplo.SetRingtoneService.AUDIO_ITEM";
    public static final String EXTRA_AUDIO_FOLDER = "com.quaredex.seribulagu.dangdutkoplo.SetRingtoneService.AUDIO_FOLDER";
    public static final String EXTRA_RINGTONE_TYPE = "com.quaredex.seribulagu.dangdutkoplo.SetRingtoneService.RINGTONE_TYPE";
    /** The ERROR broadcast's text telling what went wrong. */
    public static final String EXTRA_ERROR_MESSAGE = "com.quaredex.seribulagu.dangdutkoplo.SetRingtoneService.ERROR_MESSAGE";

    public static final String BROADCAST_RINGTONE_SET = "com.quaredex.seribulagu.dangdutkoplo.SetRingtoneService.RINGTONE_SET";
    public static final String BROADCAST_ERROR = "com.quaredex.seribulagu.dangdutkoplo.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService may pass a null intent, for example on a restart with nothing to
        // redeliver.
        if (intent == null) {
            return;
        }
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // The -1 default matches no RingtoneManager type, so a missing extra ends in the "Unknown
        // sound type" error.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, -1);

        String directory;
        String kindColumn;
        // The type picks both the public folder and the MediaStore flag; the two must always
        // describe the same kind.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                directory = Environment.DIRECTORY_RINGTONES;
                kindColumn = MediaStore.Audio.AudioColumns.IS_RINGTONE;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                directory = Environment.DIRECTORY_NOTIFICATIONS;
                kindColumn = MediaStore.Audio.AudioColumns.IS_NOTIFICATION;
                break;
            case RingtoneManager.TYPE_ALARM:
                directory = Environment.DIRECTORY_ALARMS;
                kindColumn = MediaStore.Audio.AudioColumns.IS_ALARM;
                break;
            default:
                sendError("Unknown sound type " + type);
                return;
        }
        // The type is checked first, so an unknown type is reported even when the track is also
        // missing.
        if (item == null) {
            sendError("No track given");
            return;
        }

        // Declared outside the try so the catch can delete a half-copied file.
        File file = null;
        try {
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            // mkdirs runs only when the folder is missing; if it fails, the error broadcast fires
            // before any download starts.
            if (!dir.isDirectory() && !dir.mkdirs()) {
                throw new IOException("Cannot create " + dir);
            }
            String fileName;
            InputStream in;
            if (item.isRemote()) {
                fileName = Uri.parse(item.uri).getLastPathSegment();
                HttpURLConnection connection = (HttpURLConnection) new URL(item.uri).openConnection();
                int responseCode = connection.getResponseCode();
                // Any status other than 200, redirects included, is an error; the connection is
                // closed before throwing.
                if (responseCode != HttpURLConnection.HTTP_OK) {
                    connection.disconnect();
                    throw new IOException("HTTP " + responseCode + " for " + item.uri);
                }
                in = connection.getInputStream();
            } else {
                // Asset tracks are relative to the playlist folder when one is set.
                String assetPath = folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri;
                // Only the base name is kept, so the asset "songs/koplo_1.wav" becomes koplo_1.wav
                // in the public folder.
                fileName = new File(item.uri).getName();
                in = getAssets().open(assetPath);
            }
            // A file already there under that name is overwritten.
            file = new File(dir, fileName);
            // The nested finally blocks close the output first and the input second, even when the
            // copy throws.
            try {
                OutputStream out = new FileOutputStream(file);
                try {
                    byte[] buffer = new byte[8192];
                    int count;
                    while ((count = in.read(buffer)) != -1) {
                        out.write(buffer, 0, count);
                    }
                } finally {
                    out.close();
                }
            } finally {
                in.close();
            }

            String path = file.getAbsolutePath();
            String mimeType = URLConnection.guessContentTypeFromName(fileName);
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, path);
            values.put(MediaStore.MediaColumns.TITLE, item.title.length() > 0 ? item.title : fileName);
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
            // Only the chosen kind's flag is true; the other two are stored as false so an older
            // row's flags cannot remain.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, kindColumn.equals(MediaStore.Audio.AudioColumns.IS_RINGTONE));
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, kindColumn.equals(MediaStore.Audio.AudioColumns.IS_NOTIFICATION));
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, kindColumn.equals(MediaStore.Audio.AudioColumns.IS_ALARM));

            // A file saved before under the same path is registered again with this kind.
            Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
            // Deleting by DATA before inserting stops duplicate MediaStore rows when the same file
            // is saved again.
            getContentResolver().delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
            Uri soundUri = getContentResolver().insert(contentUri, values);
            if (soundUri == null) {
                throw new IOException("The media store did not take " + path);
            }
            // The new content URI becomes the default for the same type the request asked for.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, soundUri);

            sendBroadcast(new Intent(BROADCAST_RINGTONE_SET));
        } catch (IOException | SecurityException e) {
            if (file != null) {
                file.delete();
            }
            sendError(e.toString());
        }
    }

    private void sendError(String message) {
        Intent error = new Intent(BROADCAST_ERROR);
        error.putExtra(EXTRA_ERROR_MESSAGE, message);
        sendBroadcast(error);
    }
}
