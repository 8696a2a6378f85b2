/*
 * Runs commands sent from a web dashboard page shown in a MobileWebFragment. Each command takes a
 * JSON parameter string and turns it into an Android intent, a Facebook SDK dialog, a clipboard
 * write, a local broadcast or a background task. One shared instance keeps picked issue photos in
 * a map: mSelectImage starts the picker and remembers the fragment, handleResult decodes the pick,
 * sends it to the page as Base64 and stores the bitmap, deleteImageData and clearImageData drop
 * entries, and pzaeGetIssue uploads every stored bitmap for an order id. Several commands run a
 * PostTask against a callback URL after success and may then send a "reload" broadcast.
 */
package com.belrito.zsdk.js;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Html;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.facebook.share.widget.GameRequestDialog;
import com.belrito.zsdk.Library;
import com.belrito.zsdk.R;
import com.belrito.zsdk.api.PostTask;
import com.belrito.zsdk.api.UploadBitmapTask;
import com.belrito.zsdk.component.FacebookManager;
import com.belrito.zsdk.component.GameConfigManager;
import com.belrito.zsdk.gui.MobileWebFragment;
import com.belrito.zsdk.utils.Constants;
import com.belrito.zsdk.utils.LibraryAppsFlyerUtil;
import com.belrito.zsdk.utils.PermissionUtils;
import com.belrito.zsdk.utils.Res;
import com.belrito.zsdk.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public final class CmdDashboard {

    /**
     * Log tag taken from the simple class name.
     */
    private static final String TAG = CmdDashboard.class.getSimpleName();

    /**
     * Created by the first getInstance call and then reused, so the photo map and fragment below
     * are shared by every caller.
     */
    private static CmdDashboard INSTANCE;
    /**
     * Picked photos keyed by the "img" plus milliseconds index that is also handed to the page. It
     * is null until the first pick, and pzaeGetIssue sets it back to null after uploading for a
     * non-zero id.
     */
    private HashMap<String, Bitmap> issuePhotos;
    /**
     * Set by mSelectImage so that handleResult, which runs later from the activity result, can
     * push the encoded image into the same page. If no pick was started first, the JavaScript call
     * throws and the catch in handleResult swallows it.
     */
    private MobileWebFragment webFragment;

    /**
     * Private, so the only instance is the one getInstance hands out.
     */
    private CmdDashboard() {
    }


    /**
     * Returns the shared instance and creates it on first use.
     */
    public static CmdDashboard getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new CmdDashboard();
        }
        return INSTANCE;
    }

    /**
     * Only REQUEST_CODE_PICKER is handled; every other request code falls to the empty default.
     * For a pick, the image is downscaled, JPEG-encoded at quality 100 and Base64-encoded without
     * line breaks so it fits in one JavaScript string. It is then passed to the page's
     * getImageData together with a fresh index.
     */
    public void handleResult(Activity activity, int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case Constants.REQUEST_CODE_PICKER:

                // Any exception here, for example from a null result intent or a null fragment, is
                // printed and nothing is stored.
                try {
                    Bitmap bitmap = getCompressedBitmapFromUri(intent.getData());
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                    byte[] byteArray = stream.toByteArray();
                    String encodedStr = Base64.encodeToString(byteArray, Base64.NO_WRAP);
                    // Two picks in the same millisecond would get the same key, and the second
                    // bitmap would replace the first in the map.
                    String index = "img" + Calendar.getInstance().getTimeInMillis();
                    // Base64 output contains only letters, digits, '+', '/' and '=', so it can sit
                    // inside the single-quoted JavaScript argument without escaping.
                    String js = String.format("getImageData('%s', '%s');", encodedStr, index);
                    webFragment.invokeJavascript(js);

                    // Created lazily on the first successful pick.
                    if (issuePhotos == null) {
                        issuePhotos = new HashMap<>();
                    }
                    // Stored only after the page call returns, so a failed invokeJavascript leaves
                    // the map unchanged.
                    issuePhotos.put(index, bitmap);

                } catch (Exception e) {
                    e.printStackTrace();
                }

                break;
            default:
                break;
        }
    }

    /**
     * Reads "support_email" and opens a mailto: view intent. Bad JSON, a missing key or no app to
     * handle the intent all end in the error toast.
     */
    void pzaeOpenContact(final Activity activity, String params) {

        Log.i(TAG, "pzaeOpenContact:" + params);
        try {
            JSONObject jsonObject = new JSONObject(params);
            String email = jsonObject.getString("support_email");
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("mailto:" + email)));
        } catch (Exception ex) {
            Toast.makeText(activity, Res.string(activity, R.string.something_went_wrong), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Opens a messaging app through the mms-sms MIME type with "body" prefilled as sms_body. No
     * recipient is set.
     */
    void pzaeSendSMS(final Activity activity, String params) {
        Log.i(TAG, "pzaeSendSMS:" + params);
        try {
            JSONObject jsonObject = new JSONObject(params);
            String body = jsonObject.getString("body");
            Intent sendIntent = new Intent(Intent.ACTION_VIEW);
            sendIntent.setType("vnd.android-dir/mms-sms");
            sendIntent.putExtra("sms_body", body);
            activity.startActivity(sendIntent);

        } catch (Exception ex) {
            Toast.makeText(activity, Res.string(activity, R.string.something_went_wrong), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Sends "subject" and "body" as plain text. The body is parsed as HTML, so tags become styled
     * text. EXTRA_EMAIL is set to an empty string and the intent is wrapped in a chooser, so the
     * user picks the mail client every time.
     */
    void pzaeSendEmail(final Activity activity, String params) {
        Log.i(TAG, "pzaeSendEmail:" + params);
        try {
            JSONObject jsonObject = new JSONObject(params);
            String subject = jsonObject.getString("subject");
            String body = jsonObject.getString("body");
            Intent Email = new Intent(Intent.ACTION_SEND, Uri.parse("mailto:"));
            Email.setType("text/plain");
            Email.putExtra(Intent.EXTRA_EMAIL, "");
            Email.putExtra(Intent.EXTRA_SUBJECT, subject);
            Email.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(body));
            activity.startActivity(Intent.createChooser(Email, "Choose an email client from..."));
        } catch (Exception ex) {
            Toast.makeText(activity, Res.string(activity, R.string.something_went_wrong), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Builds Facebook invite content from the optional "applinkurl" and "previewimageurl". After a
     * successful invite and a non-empty "callbackUrl", it runs a PostTask against that URL with no
     * parameters, and its success sends a "reload" broadcast. Errors show a toast, and cancel does
     * nothing.
     */
    void pzaeAppInvite(final Activity activity, String params) {


        Log.i(TAG, "pzaeAppInvite:" + params);
        try {
            JSONObject jsonObject = new JSONObject(params);
            String callbackUrl = null;
            if (jsonObject.has("callbackUrl")) {
                callbackUrl = jsonObject.getString("callbackUrl");
            }

            FacebookManager.InviteContent inviteContent = new FacebookManager.InviteContent();
            if (jsonObject.has("applinkurl")) {
                inviteContent.setApplinkUrl(jsonObject.getString("applinkurl"));
            }

            if (jsonObject.has("previewimageurl")) {
                inviteContent.setPreviewImageUrl(jsonObject.getString("previewimageurl"));
            }
            // callbackUrl is assigned twice, so this effectively final copy is what the anonymous
            // callback can capture.
            final String url = callbackUrl;

            FacebookManager.getInstance().invite(activity, inviteContent, new FacebookManager.InviteCallback() {
                @Override
                public void onSuccess(Bundle bundle) {
                    if (!TextUtils.isEmpty(url)) {
                        new PostTask(activity, url, null, false, new PostTask.Callback() {
                            @Override
                            public void onSuccess(String response) {
                                Intent intent = new Intent("com.belrito.zsdk.broadcast");
                                intent.putExtra("category", "reload");
                                LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
                            }

                            @Override
                            public void onFailure(Throwable throwable) {

                            }
                        }).execute();
                    }
                }

                @Override
                public void onError(Throwable throwable) {
                    Toast.makeText(activity, Res.string(activity, R.string.something_went_wrong), Toast.LENGTH_LONG).show();
                }

                @Override
                public void onCancel() {

                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
            Toast.makeText(activity, Res.string(activity, R.string.something_went_wrong), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Shares a link through FacebookManager, using the optional "url", "content_title" and
     * "content". On success with a non-empty callbackUrl it runs a PostTask. A true "isSocial"
     * suppresses the "reload" broadcast that otherwise follows. Unlike libraryOpenFBFanpage, the
     * callback URL is used as given, without prefixing BASE_URL_DOMAIN.
     */
    void libraryAppShare(final Activity activity, String params) {
        Log.i(TAG, "libraryAppShare:" + params);
        try {
            JSONObject jsonObject = new JSONObject(params);
            String callbackUrl = null;
            if (jsonObject.has("callbackUrl")) {
                callbackUrl = jsonObject.getString("callbackUrl");
            }

            boolean isSocial = false;
            if (jsonObject.has("isSocial")) {
                isSocial = jsonObject.getBoolean("isSocial");
            }

            FacebookManager.ShareContent shareContent = new FacebookManager.ShareContent();
            if (jsonObject.has("url")) {
                shareContent.setContentUrl(jsonObject.getString("url"));
            }

            if (jsonObject.has("content_title")) {
                shareContent.setContentTitle(jsonObject.getString("content_title"));
            }

            if (jsonObject.has("content")) {
                shareContent.setContentDescription(jsonObject.getString("content"));
            }

            // Final copies so the nested anonymous callbacks can capture them.
            final String url = callbackUrl;
            final boolean hasSocial = isSocial;
            FacebookManager.getInstance().shareLink(activity, shareContent, new FacebookManager.ShareCallback() {
                @Override
                public void onSuccess(String response) {
                    if (!TextUtils.isEmpty(url)) {
                        new PostTask(activity, url, null, false, new PostTask.Callback() {
                            @Override
                            public void onSuccess(String response) {
                                if (!hasSocial) {
                                    Intent intent = new Intent("com.belrito.zsdk.broadcast");
                                    intent.putExtra("category", "reload");
                                    LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
                                }
                            }

                            @Override
                            public void onFailure(Throwable throwable) {

                            }
                        }).execute();
                    }
                }

                @Override
                public void onError(Throwable throwable) {
                    Toast.makeText(activity, Res.string(activity, R.string.something_went_wrong), Toast.LENGTH_LONG).show();
                }

                @Override
                public void onCancel() {
                    // Unlike the invite command, a cancelled share shows a short toast.
                    Toast.makeText(activity, "Cancel", Toast.LENGTH_SHORT).show();
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
            Toast.makeText(activity, Res.string(activity, R.string.something_went_wrong), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Entry point taking JSON; it parses "url" and delegates to the Uri overload below.
     */
    public void pzaeOpenBrowser(Activity activity, String param) {
        Log.i(TAG, "pzaeOpenBrowser:" + param);
        try {
            JSONObject jsonObject = new JSONObject(param);
            String url = jsonObject.getString("url");
            Uri uri = Uri.parse(url);
            pzaeOpenBrowser(activity, uri);
        } catch (Exception ex) {
            Toast.makeText(activity, Res.string(activity, R.string.something_went_wrong), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Launches a VIEW intent for the Uri and turns any launch failure into the error toast. It
     * also serves as the browser fallback for the Facebook page and group commands.
     */
    private void pzaeOpenBrowser(Activity activity, Uri uri) {
        Log.i(TAG, "pzaeOpenBrowser:" + uri);
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            activity.startActivity(intent);
        } catch (Exception ex) {
            Toast.makeText(activity, Res.string(activity, R.string.something_went_wrong), Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Opens the Facebook page "pageid" in the Facebook app, or falls back to the mobile web
     * profile in a browser. Afterwards it may run a PostTask against "callbackUrl", with the same
     * "isSocial" rule for the reload broadcast as libraryAppShare.
     */
    public void libraryOpenFBFanpage(Activity activity, String params) {
        Log.i(TAG, "\b\bpzaeOpenFanPage:" + params);

        try {
            JSONObject jsonObject = new JSONObject(params);
            String pageid = jsonObject.getString("pageid");

            String callbackUrl = null;
            if (jsonObject.has("callbackUrl")) {
                callbackUrl = jsonObject.getString("callbackUrl");
            }

            boolean isSocial = false;
            if (jsonObject.has("isSocial")) {
                isSocial = jsonObject.getBoolean("isSocial");
            }

            try {
                activity.getPackageManager().getPackageInfo("com.facebook.katana", 0);
                activity.startActivity(new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("fb://page/" + pageid)));
            } catch (Exception ex) {
                Uri uri = Uri.parse("https://m.facebook.com/profile.php?id=" + pageid);
                pzaeOpenBrowser(activity, uri);
            }

            // The callback runs right after the launch, whichever target opened, and does not wait
            // for anything the user does there.
            if (!TextUtils.isEmpty(callbackUrl)) {
                // A callback without a domain is made absolute: a callbackUrl of "/reward" becomes
                // BASE_URL_DOMAIN followed by "/reward".
                if (!Utils.hasDomain(callbackUrl)) {
                    callbackUrl = Constants.BASE_URL_DOMAIN + callbackUrl;
                }
                final String url = callbackUrl;
                final boolean hasSocial = isSocial;
                new PostTask(activity, url, null, false, new PostTask.Callback() {
                    @Override
                    public void onSuccess(String response) {
                        if (!hasSocial) {
                            Intent intent = new Intent("com.belrito.zsdk.broadcast");
                            intent.putExtra("category", "reload");
                            LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
                        }
                    }

                    @Override
                    public void onFailure(Throwable throwable) {

                    }
                }).execute();

            }

        } catch (Exception ex) {
            Toast.makeText(activity, Res.string(activity, R.string.something_went_wrong), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Same app-first, browser-fallback pattern as the fan page, for "groupid", but with no
     * callback.
     */
    public void librarypzaeOpenGroup(Activity activity, String param) {
        Log.i(TAG, "pzaeOpenGroup:" + param);

        try {
            JSONObject jsonObject = new JSONObject(param);
            String groupid = jsonObject.getString("groupid");

            try {
                activity.getPackageManager().getPackageInfo("com.facebook.katana", 0);
                activity.startActivity(new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("fb://group/" + groupid)));
            } catch (Exception ex) {
                Uri uri = Uri.parse("https://facebook.com/groups/" + groupid);
                pzaeOpenBrowser(activity, uri);
            }

        } catch (Exception ex) {
            Toast.makeText(activity, Res.string(activity, R.string.something_went_wrong), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Asks a broadcast receiver to open "url" in the dashboard. The url is concatenated as-is into
     * a one-element array string, so "/help" becomes [{'action':'/help'}]. The application context
     * is used for LocalBroadcastManager.
     */
    public void pzaeOpenModal(Activity activity, String param) {
        Log.i(TAG, "pzaeOpenModal:" + param);
        try {
            JSONObject jsonObject = new JSONObject(param);
            String url = jsonObject.getString("url");
            Intent intent = new Intent("com.belrito.zsdk.broadcast");
            intent.putExtra("category", "dashboard");
            intent.putExtra("urls", "[{'action':'" + url + "'}]");

            LocalBroadcastManager.getInstance(activity.getApplicationContext()).sendBroadcast(intent);
        } catch (Exception e) {
            Toast.makeText(activity, Res.string(activity, R.string.something_went_wrong), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * ACTION_DIAL only opens the dialer with "number" filled in; the user still has to press call.
     */
    void pzaeMakePhoneCall(final Activity activity, String params) {
        Log.i(TAG, "pzaeMakePhoneCall:" + params);
        try {
            JSONObject jsonObject = new JSONObject(params);
            String mobileNumber = jsonObject.getString("number");

            Intent callIntent = new Intent(Intent.ACTION_DIAL);
            callIntent.setData(Uri.parse("tel:" + mobileNumber));
            activity.startActivity(callIntent);

        } catch (Exception ex) {
            Toast.makeText(activity, Res.string(activity, R.string.something_went_wrong), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Copies the trimmed "data" string. Below Honeycomb it uses the legacy text clipboard,
     * otherwise a plain-text ClipData. A "copied" toast confirms success.
     */
    void pzaeCopyToClipboard(Activity activity, String params) {
        try {
            int sdk = android.os.Build.VERSION.SDK_INT;
            JSONObject jsonObject = new JSONObject(params);
            String data = jsonObject.getString("data");
            data = data.trim();
            if (sdk < android.os.Build.VERSION_CODES.HONEYCOMB) {
                android.text.ClipboardManager clipboard = (android.text.ClipboardManager) activity.getSystemService(activity.CLIPBOARD_SERVICE);
                clipboard.setText(data);
            } else {
                android.content.ClipboardManager clipboard = (android.content.ClipboardManager) activity.getSystemService(activity.CLIPBOARD_SERVICE);
                android.content.ClipData clip = android.content.ClipData.newPlainText("clipboard", data);
                clipboard.setPrimaryClip(clip);
            }

            Toast.makeText(activity, Res.string(activity, R.string.copied), Toast.LENGTH_LONG).show();
        } catch (Exception ex) {
            Toast.makeText(activity, Res.string(activity, R.string.something_went_wrong), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Starts uploads of the stored photos for the order "id". A non-numeric id throws and shows
     * the toast. Id 0 uploads nothing and keeps the photos.
     */
    public void pzaeGetIssue(Activity activity, MobileWebFragment webFragment, String params) {
        Log.i(TAG, "pzaeGetIssue:" + params);
        try {
            JSONObject jsonObject = new JSONObject(params);
            String orderId = jsonObject.getString("id");
            // getString returns a string and Long.parseLong turns it into the numeric id, so "42"
            // yields 42.
            long id = Long.parseLong(orderId);

            if (id != 0) {
                if (issuePhotos != null) {

                    Set<Map.Entry<String, Bitmap>> set = issuePhotos.entrySet();
                    for (Map.Entry<String, Bitmap> item : set) {
                        Bitmap value = item.getValue();
                        // Each bitmap gets its own UploadBitmapTask. For id 42 the target is
                        // URL_UPLOAD_ISSUE_IMAGE followed by "?id=42".
                        new UploadBitmapTask(Constants.URL_UPLOAD_ISSUE_IMAGE + "?id=" + id, value).execute();
                    }

                }
                // The map is dropped right after the tasks start. Each task already holds its own
                // reference to its bitmap, so the uploads are not affected.
                issuePhotos = null;
            }


        } catch (Exception ex) {
            Toast.makeText(activity, Res.string(activity, R.string.something_went_wrong), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Removes the photo whose "index" the page sends, matching the key given to getImageData. It
     * returns early when nothing is stored, and an unknown index leaves the map unchanged.
     */
    public void deleteImageData(Activity activity, MobileWebFragment webFragment, String params) {
        Log.i(TAG, "deleteImageData:" + params);


        if (issuePhotos == null) {
            return;
        }

        if (issuePhotos.isEmpty()) {
            return;
        }

        try {
            JSONObject jsonObject = new JSONObject(params);
            String index = jsonObject.optString("index");

            if (issuePhotos.containsKey(index)) {
                issuePhotos.remove(index);
            }

            Log.d(TAG, "issue photo size:" + issuePhotos.size());

        } catch (Exception ex) {
            ex.printStackTrace();
            Toast.makeText(activity, Res.string(activity, R.string.something_went_wrong), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Empties the map but keeps the map object, whereas pzaeGetIssue sets the field to null.
     */
    public void clearImageData(Activity activity) {
        Log.d(TAG, "clearImageData");

        if (issuePhotos == null) {
            return;
        }

        if (issuePhotos.isEmpty()) {
            return;
        }

        issuePhotos.clear();
    }

    /**
     * Starts the image picker. When more than two photos are already stored, it shows a
     * non-cancelable alert instead: picks are allowed at sizes 0, 1 and 2, so at most three photos
     * can be collected. Without read-storage permission, it only asks for the permission and opens
     * no picker, so the page has to call again. The result comes back through handleResult with
     * REQUEST_CODE_PICKER.
     */
    public void mSelectImage(Activity activity, MobileWebFragment webFragment, String params) {

        try {
            Log.d(TAG, "mSelectImage: " + params);
            if (issuePhotos != null) {
                if (issuePhotos.size() > 2) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);

                    builder.setMessage(activity.getString(R.string.alert_image_validate));

                    builder.setNegativeButton("Ok",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {


                                    dialog.dismiss();
                                }
                            });

                    Dialog alertDialog = builder.create();
                    alertDialog.setCancelable(false);
                    alertDialog.show();
                    return;
                }
            }


            // Saved before the permission check, so handleResult always writes into the page that
            // made the latest request.
            this.webFragment = webFragment;
            // The permission request goes to Library.currentActivity, while the picker is started
            // from the activity passed in.
            boolean permission = PermissionUtils.hasPermission(Manifest.permission.READ_EXTERNAL_STORAGE);
            if (!permission) {
                PermissionUtils.requestPermission(Library.currentActivity,
                        Manifest.permission.READ_EXTERNAL_STORAGE);
            }

            if (permission) {
                Intent mIntent = new Intent(
                        Intent.ACTION_PICK,
                        android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                mIntent.setType("image/*");
                activity.startActivityForResult(
                        Intent.createChooser(mIntent, "Choose photo"),
                        Constants.REQUEST_CODE_PICKER);
            }


        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Resolves the file path through the MediaStore DATA column, reads only the image bounds, then
     * decodes with a power-of-two sample size. If any step throws, for example because the query
     * gives no row, it returns a 100x100 white bitmap instead.
     */
    private Bitmap getCompressedBitmapFromUri(Uri uri) {

        Bitmap bitmap = null;
        try {

            // The new size we want to scale to
            final int REQUIRED_SIZE = 75;

            // Find the correct scale value. It should be the power of 2.

            String mediaPath;

            // Only the DATA column is requested, because the decode works from a file path.
            String[] filePathColumn = {MediaStore.Images.Media.DATA};

            // Get the cursor

            Cursor cursor = Library.currentActivity.managedQuery(uri,
                    filePathColumn, null, null, null);

            int columnIndex = cursor
                    .getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            // Only the first row is read; one picked Uri is expected to match one media row.
            cursor.moveToFirst();

            mediaPath = cursor.getString(columnIndex);


            // Decode image size
            BitmapFactory.Options o = new BitmapFactory.Options();
            // Bounds-only pass: it fills outWidth and outHeight without allocating pixels.
            o.inJustDecodeBounds = true;
            o.inSampleSize = 6;
            BitmapFactory.decodeFile(mediaPath, o);

            int width_tmp = o.outWidth
                    , height_tmp = o.outHeight;
            int scale = 1;

            // Doubles scale while halving once more would still keep both sides at least
            // REQUIRED_SIZE. For 4000x3000: scale goes 1, 2, 4, 8, 16, 32 and stops at 32 because
            // 4000/32/2 = 62 is below 75, giving about 125x93.
            while (true) {
                if (width_tmp / scale / 2 < REQUIRED_SIZE
                        || height_tmp / scale / 2 < REQUIRED_SIZE) {
                    break;
                }
                scale *= 2;
            }

            // Decode with inSampleSize
            BitmapFactory.Options o2 = new BitmapFactory.Options();
            // BitmapFactory applies the sample size to the full decode, so only the reduced pixels
            // are loaded.
            o2.inSampleSize = scale;
            bitmap = BitmapFactory.decodeFile(mediaPath, o2);

        } catch (Exception e) {

            e.printStackTrace();

            // create empty image
            bitmap = Bitmap.createBitmap(100, 100,
                    Bitmap.Config.ARGB_8888);
            // The placeholder is filled white so the page gets a blank but valid image.
            int color = android.graphics.Color.WHITE;
            bitmap.eraseColor(color);

        }

        return bitmap;
    }

    /**
     * Opens a Facebook game request with a fixed title and message. After a successful request
     * with an allowed callback host, it sends the account id and the recipient ids through a
     * PostTask. Errors and cancels are only logged.
     */
    public void pzaeChooseFriend(final Activity activity, String params) {
        try {
            JSONObject jsonObject = new JSONObject(params);
            String callbackUrl = null;
            if (jsonObject.has("callbackUrl")) {
                callbackUrl = jsonObject.getString("callbackUrl");
            }

            FacebookManager.InviteGameContent content = new FacebookManager.InviteGameContent();
            content.setTitle("Invite friend play game");
            content.setMessage("Play game with me");
            final String url = callbackUrl;
            FacebookManager.getInstance().inviteGameRequest(activity, content, new FacebookManager.InviteGameCallback() {
                @Override
                public void onSuccess(GameRequestDialog.Result result) {

                    Log.i(TAG, "invite onSuccess");
                    // A non-empty callback must be relative or on the base domain, otherwise
                    // nothing is sent. An empty url skips this check.
                    if (!TextUtils.isEmpty(url) && !isBaseDomainUrl(url)) {
                        Log.w(TAG, "invite callback host not allowed: " + url);
                        return;
                    }
                    List<String> requestRecipients = result.getRequestRecipients();
                    String str = "";
                    HashMap<String, String> params = new HashMap<>();
                    // Joins recipient ids with a trailing comma: ids 111 and 222 become
                    // "111,222,".
                    for (int i = 0; i < requestRecipients.size(); i++) {
                        str = str + requestRecipients.get(i) + ",";
                    }

                    Log.d("STR", "str:" + str);
                    String accountId = GameConfigManager.getInstance().getUserInfo().getUser().getAccountId();
                    params.put("account_id", accountId);
                    params.put("fbid_friends", str);
                    // This PostTask constructor also receives the account id and two true flags,
                    // unlike the four-argument calls elsewhere.
                    new PostTask(activity, url, params, true, true, accountId, new PostTask.Callback() {
                        @Override
                        public void onSuccess(String response) {

                        }

                        @Override
                        public void onFailure(Throwable throwable) {

                        }
                    }).execute();

                }

                @Override
                public void onError(Throwable throwable) {
                    Log.i(TAG, "invite onError");
                }

                @Override
                public void onCancel() {
                    Log.i(TAG, "invite onCancel");
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
            Toast.makeText(activity, Res.string(activity, R.string.something_went_wrong), Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Returns true for a URL that Utils.hasDomain treats as having no domain. Otherwise it
     * compares the host with BASE_URL_DOMAIN's host, ignoring case. A null base host makes it
     * false.
     */
    private static boolean isBaseDomainUrl(String url) {
        if (!Utils.hasDomain(url)) {
            return true;
        }
        String baseHost = Uri.parse(Constants.BASE_URL_DOMAIN).getHost();
        String host = Uri.parse(url).getHost();
        return baseHost != null && baseHost.equalsIgnoreCase(host);
    }

    /**
     * Reads "label" and a "value" that is itself a JSON string. For example,
     * {"label":"x","value":"{\"name\":\"y\"}"} passes "x" and "y" to trackPayment_RegisterClick.
     * Failures are only printed, with no toast.
     */
    public void trackingFromWeb(Activity activity, String params) {


        try {
            Log.d(TAG, "label : params - " + params);

            JSONObject jsonObject = new JSONObject(params);
            String label = jsonObject.getString("label");
            String value = jsonObject.getString("value");
            JSONObject jsonObject2 = new JSONObject(value);
            String name = jsonObject2.getString("name");
            Log.d(TAG, "label :" + label + " , name : " + name);

            LibraryAppsFlyerUtil.getInstance().trackPayment_RegisterClick(activity, label, name);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }


}
