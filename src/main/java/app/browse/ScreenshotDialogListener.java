/*
 * The targets are plain Objects, cast according to mode, so each caller must pass them in the
 * order and types its mode expects. The save path switches off four toolbar buttons and
 * JPEG-encodes the bitmap shown in the image view into DCIM under the app's name. On Android 10
 * and later it goes through a MediaStore insert; earlier versions write a timestamped file and
 * then register it. It then shows a success or error dialog and puts the buttons back as they
 * were.
 */
package app.browse;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.zendevik.remotehmi.MainActivity;
import com.zendevik.remotehmi.MyApplication;
import com.zendevik.remotehmi.R;

import action.DelayedCall;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Dialog button handler whose three targets are cast by mode: 0 saves the screen image, 1 reopens
 * the address dialog, anything else copies two text fields.
 */
public final class ScreenshotDialogListener implements DialogInterface.OnClickListener {
    /**
     * Decides how onClick casts target1 to target3 and what it does with them.
     */
    public final int mode;
    public final Object target1;
    public final Object target2;
    public final Object target3;

    /**
     * No type checking is done here, so a mismatch shows up only as a ClassCastException in
     * onClick.
     */
    public ScreenshotDialogListener(Object first, Object second, Object third, int mode) {
        this.mode = mode;
        this.target1 = first;
        this.target2 = second;
        this.target3 = third;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        boolean saved;
        boolean written;
        Object third = this.target3;
        Object second = this.target2;
        Object first = this.target1;
        switch (this.mode) {
            case 0:
                MainActivity mainActivity = (MainActivity) first;
                Activity activity = (MainActivity) second;
                MyApplication myApplication = (MyApplication) third;
                ImageButton saveButton = mainActivity.findViewById(R.id.saveImageButton);
                ImageButton pausePlayButton = mainActivity.findViewById(R.id.pausePlayButton);
                ImageButton stopButton = mainActivity.findViewById(R.id.stopButton);
                ImageButton addFavoriteButton = mainActivity.findViewById(R.id.addFavoriteButton);
                // The prior states are kept so the buttons return exactly as they were, not simply
                // enabled.
                boolean saveWasEnabled = saveButton.isEnabled();
                boolean pausePlayWasEnabled = pausePlayButton.isEnabled();
                boolean stopWasEnabled = stopButton.isEnabled();
                boolean addFavoriteWasEnabled = addFavoriteButton.isEnabled();
                // The buttons stay disabled until the end of this case, whether the save succeeds
                // or fails.
                saveButton.setEnabled(false);
                pausePlayButton.setEnabled(false);
                stopButton.setEnabled(false);
                addFavoriteButton.setEnabled(false);
                ContentResolver contentResolver = mainActivity.getContentResolver();
                ImageView imageView = mainActivity.findViewById(R.id.imageView);
                Drawable drawable = imageView.getDrawable();
                // Assumes any drawable is a BitmapDrawable. A missing drawable gives a null
                // bitmap, which both save paths count as a failure.
                Bitmap bitmap = drawable != null ? ((BitmapDrawable) drawable).getBitmap() : null;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    Uri uri = null;
                    saved = false;
                    try {
                        // An app name of Foo gives the relative path DCIM/Foo.
                        String relativePath = String.format("DCIM/%s", mainActivity.getResources().getString(R.string.app_name));
                        ContentValues contentValues = new ContentValues();
                        contentValues.put("mime_type", "image/jpeg");
                        contentValues.put("relative_path", relativePath);
                        // The insert creates the gallery entry before any bytes exist; a null uri
                        // goes straight to the failure path.
                        uri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
                        if (uri == null) {
                            throw new Exception();
                        }
                        // Try-with-resources closes the stream before the saved flag is checked.
                        try (OutputStream openOutputStream = contentResolver.openOutputStream(uri)) {
                            if (openOutputStream == null) {
                                throw new Exception();
                            }
                            saved = bitmap != null ? bitmap.compress(Bitmap.CompressFormat.JPEG, 100, openOutputStream) : false;
                            openOutputStream.flush();
                        }
                        // Nothing written (no image shown) also takes the failure path below.
                        if (!saved) {
                            throw new Exception();
                        }
                    } catch (Exception e) {
                        // A failed write removes the entry it created, so the gallery is not left
                        // with an empty image.
                        if (uri != null) {
                            contentResolver.delete(uri, null, null);
                        }
                    }
                } else {
                    saved = false;
                    try {
                        // mkdir creates only the last folder, under the public DCIM directory.
                        String dirPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getPath() + String.format("/%s", mainActivity.getResources().getString(R.string.app_name));
                        // An existing folder is reused; if it is absent and cannot be made, the
                        // exception sets written to false.
                        if (!new File(dirPath).exists() && !new File(dirPath).mkdir()) {
                            throw new Exception();
                        }
                        Date date = new Date();
                        // Names have one-second resolution, so two saves in the same second share
                        // a base name, and the suffix loop below separates them.
                        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
                        String timestamp = simpleDateFormat.format(date);
                        written = false;
                        try {
                            String filePath = dirPath + String.format("/%s.jpg", timestamp);
                            // Pick the first free numbered name when the plain one is taken
                            if (new File(filePath).exists()) {
                                // Tries name(2).jpg up to name(9999).jpg. If every one exists,
                                // filePath keeps the plain name and the stream writes over that
                                // file.
                                int suffix = 2;
                                while (true) {
                                    if (suffix >= 10000) {
                                        break;
                                    }
                                    // The same date is formatted again, so candidates always share
                                    // the original timestamp.
                                    String candidate = String.format("%s/%s(%d).jpg", dirPath, simpleDateFormat.format(date), suffix);
                                    if (!new File(candidate).exists()) {
                                        filePath = candidate;
                                        break;
                                    } else {
                                        suffix++;
                                    }
                                }
                            }
                            try (FileOutputStream fileOutputStream = new FileOutputStream(filePath)) {
                                written = bitmap != null ? bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream) : false;
                                fileOutputStream.flush();
                            }
                            // The file is registered in MediaStore by its path only after a
                            // successful compress; the insert result is not checked.
                            if (written) {
                                ContentValues contentValues2 = new ContentValues();
                                contentValues2.put("mime_type", "image/jpeg");
                                contentValues2.put("_data", filePath);
                                contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues2);
                            }
                        } catch (Exception e) {
                            // Any failure while writing or registering ends up as an unsaved
                            // result.
                            written = false;
                        }
                    } catch (Exception e) {
                        written = false;
                    }
                    // Both API paths meet here with one flag that picks the message.
                    saved = written;
                }
                // The result dialog is built only while the activity is not finishing; the button
                // states are restored either way.
                if (!activity.isFinishing()) {
                    AlertDialog dialog = new AlertDialog.Builder(activity).setMessage(saved ? "Imaged Saved." : "Error Saving Screen Image.").setPositiveButton("OK", null).show();
                    // The new dialog is passed to the application together with the activity.
                    myApplication.attachDialog(activity, dialog);
                }
                saveButton.setEnabled(saveWasEnabled);
                pausePlayButton.setEnabled(pausePlayWasEnabled);
                stopButton.setEnabled(stopWasEnabled);
                addFavoriteButton.setEnabled(addFavoriteWasEnabled);
                return;
            case 1:
                // Mode 1 expects the main activity, a RetryHandler and an Activity, in that order.
                MainActivity mainActivity2 = (MainActivity) first;
                RetryHandler uiHandler = (RetryHandler) second;
                Activity activity2 = (Activity) third;
                // The address dialog is reopened 100 ms later on the activity's handler, giving
                // this dialog time to close first.
                mainActivity2.uiHandler.postDelayed(new DelayedCall(uiHandler, activity2, 7), 100L);
                return;
            default:
                // Any other mode expects a SessionHolder and then the user name and password
                // fields.
                SessionHolder sessionHolder = (SessionHolder) first;
                EditText editText = (EditText) second;
                EditText editText2 = (EditText) third;
                // The text is copied as typed, with no trimming and no check for empty input.
                sessionHolder.userName = editText.getText().toString();
                sessionHolder.password = editText2.getText().toString();
                // Setting result to 1 marks the user name and password as entered.
                sessionHolder.result = 1;
                return;
        }
    }
}
