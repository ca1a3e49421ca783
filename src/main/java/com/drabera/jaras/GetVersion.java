/*
 * Checks in the background whether a newer build is published and, if so, leads the user through
 * permissions to a download prompt. doInBackground reads the installed version from PackageManager
 * and the published one from an XML file fetched over HTTP, keeping both in fields that
 * onPostExecute compares on the UI thread. A higher published VersionCode first closes other open
 * prompts, then requires storage access, then install-from-unknown-sources permission, and only
 * then offers the download. Accepting calls InstallUpdateFile, which downloads Jaras.apk into the
 * public Downloads folder via FileDownloader, or opens PageLink if that fails.
 */
package com.drabera.jaras;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

class GetVersion extends AsyncTask<String, Void, Void>
{
    private String TAG= GetVersion.class.getSimpleName();
    /**
     * Target of the update download, set by InstallUpdateFile together with its file Uri below.
     */
    File updateApkFile;
    Uri updateApkUri;
    /**
     * Written in doInBackground and read in onPostExecute, which AsyncTask runs on the UI thread
     * after the background step returns.
     */
    AppVersion lastVersion;
    AppVersion appVersion;

    private Context _context;
    private Activity _activity;

    public GetVersion(Context context, Activity activity)
    {
        _context = context;
        _activity = activity;
    }

    @Override
    protected Void doInBackground(String... str)   // don't modify UI here
    {
        Log.i(TAG,"doInBackground");

        // getLastVersion blocks on the network with 30-second connect and read timeouts, which is
        // why both lookups run here rather than on the UI thread.
        appVersion = getCurrentVersionManifest();
        Log.i(TAG, "App Version Name:" + appVersion.VersionName + " App Version Code:" + appVersion.VersionCode);
        lastVersion = getLastVersion();
        Log.i(TAG, "Last Version Name:" + lastVersion.VersionName + " Last Version Code:" + lastVersion.VersionCode);
        return null;
    }

    @Override
    protected void onPostExecute(Void result) //UI in this
    {
        Log.i(TAG,"onPostExecute");

        // Only VersionCode decides: installed 41 with published 42 continues, while 42 against 42
        // does nothing. After a failed fetch, lastVersion holds a fresh AppVersion's code, so the
        // outcome rests on that default.
        if (lastVersion.VersionCode > appVersion.VersionCode) {

            // Closes permission prompts still on screen so they do not sit over the update flow;
            // errors are swallowed so they cannot block it.
            try {
                if (PermissionChecker.locationAlertDialog != null && PermissionChecker.locationAlertDialog.isShowing()) {
                    PermissionChecker.locationAlertDialog.dismiss();
                }
                if (PermissionChecker.batteryAlertDialog != null && PermissionChecker.batteryAlertDialog.isShowing()) {
                    PermissionChecker.batteryAlertDialog.dismiss();
                }
                if (PermissionChecker.overlayAlertDialog != null && PermissionChecker.overlayAlertDialog.isShowing()) {
                    PermissionChecker.overlayAlertDialog.dismiss();
                }
            }
            catch (Exception E)
            {

            }

            try {
                if (MainActivity.turnOnLocationAlertDialog != null && MainActivity.turnOnLocationAlertDialog.isShowing()) {
                    MainActivity.turnOnLocationAlertDialog.dismiss();
                }
            }
            catch (Exception E)
            {

            }

            PermissionChecker.memoryPermissionState = PermissionChecker.checkMemoryPermissionStates(_context);

            // Only FullPermission or NoMedia count as enough storage access; otherwise the storage
            // prompt is shown and this run ends without offering the download.
            if(PermissionChecker.memoryPermissionState != PermissionChecker.MemoryPermissionStates.FullPermission
                    && PermissionChecker.memoryPermissionState != PermissionChecker.MemoryPermissionStates.NoMedia)
            {
                PermissionChecker.showManageFilesPermission(_context,_activity,"نسخه جدید اپلیکیشن منتشر شده است، دسترسی به حافظه را فعال کنید.");
            }
            else{

                // Checked only after storage access is settled; when it is missing, its prompt
                // replaces the download dialog for this run.
                PermissionChecker.installUnknownSourceState = PermissionChecker.checkInstallUnknownSource(_context);
                if(!PermissionChecker.installUnknownSourceState)
                {
                    PermissionChecker.showInstallUnknownSourcePermission(_context,_activity,"نسخه جدید اپلیکیشن منتشر شده است، دسترسی نصب برنامه های ناشناخته را فعال کنید.");
                }
                else {

                    // Kept in a static field of PermissionChecker rather than a local; the
                    // negative button does nothing beyond the dialog's default close.
                    PermissionChecker.downloadAlertDialog = new AlertDialog.Builder(_context)
                            .setMessage("نسخه جدید اپلیکیشن منتشر شده است، آیا مایل به دریافت آن هستید؟")
                            .setPositiveButton("بله", new DialogInterface.OnClickListener() {

                                public void onClick(DialogInterface dialog, int whichButton) {

                                    InstallUpdateFile(lastVersion);

                                }
                            })
                            .setNegativeButton("خیر", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {

                                }
                            }).create();

                    PermissionChecker.downloadAlertDialog.show();
                }
            }
        }
    }

    @Override
    protected void onPreExecute() // before background
    {
        Log.i(TAG,"onPreExecute");
    }

    @Override
    protected void onProgressUpdate(Void... values) { // UI and background
        Log.i(TAG,"onProgressUpdate");
    }

    public AppVersion getCurrentVersionManifest()
    {
        AppVersion appVersionFunc = new AppVersion();
        try {
            PackageInfo pInfo = _context.getPackageManager().getPackageInfo(_context.getPackageName(),0);
            appVersionFunc.VersionCode = pInfo.versionCode;
            appVersionFunc.VersionName = pInfo.versionName;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }

        return appVersionFunc;
    }

    public AppVersion getLastVersion()
    {
        AppVersion appVersionFunc = new AppVersion();

        try {

            // ساخت OkHttpClient با تنظیمات Timeout
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(30, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .build();

            // ایجاد درخواست HTTP GET
            String url = PreferenceManager.getDefaultSharedPreferences(_context).getString("AppServerUrl", "https://appvendor.example") + "/Applications/AppVersion.xml";
            // The base comes from the AppServerUrl preference, falling back to a fixed default, so
            // changing that preference points the check at another server.
            Request request = new Request.Builder().url(url).build();

            // اجرای درخواست و دریافت پاسخ
            try (Response response = client.newCall(request).execute()) {
                // A non-success response skips parsing and returns the object untouched, the same
                // result as a network error.
                if (response.isSuccessful()) {
                    // دریافت فایل XML از پاسخ
                    InputStream inputStream = response.body().byteStream();

                    InputSource inputSource = new InputSource(inputStream);

                    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                    // جلوگیری از پردازش DOCTYPE و موجودیت‌های خارجی
                    try {
                        // Rejects any DOCTYPE so the response cannot define or pull in entities; a
                        // parser without this feature throws ParserConfigurationException, which
                        // is ignored, leaving only the setting below.
                        dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                    } catch (ParserConfigurationException ignored) {
                    }
                    dbf.setExpandEntityReferences(false);
                    DocumentBuilder db = dbf.newDocumentBuilder();
                    Document doc = db.parse(inputSource);
                    doc.getDocumentElement().normalize();

                    // Reads only the first AndroidJarasVersion element and, inside it, the first
                    // VersionName, VersionCode, DownloadLink and PageLink, each taken as the text
                    // of its first child node.
                    NodeList nodeList = doc.getElementsByTagName("AndroidJarasVersion");
                    Node node = nodeList.item(0);


                    // A missing or empty element makes a dereference throw, which is caught below.
                    // Fields assigned before that stay set: for example, a readable VersionName
                    // with a non-numeric VersionCode leaves the name filled and the code unset.
                    NodeList namelist = ((Element) node).getElementsByTagName("VersionName");
                    Element nameElement = (Element) namelist.item(0);
                    namelist = nameElement.getChildNodes();
                    appVersionFunc.VersionName = namelist.item(0).getNodeValue();
                    Log.i(TAG, "Last Version Name:" + appVersionFunc.VersionName);

                    Element codeElement = (Element) ((Element) node).getElementsByTagName("VersionCode").item(0);
                    NodeList codelist = codeElement.getChildNodes();
                    appVersionFunc.VersionCode = Integer.parseInt(codelist.item(0).getNodeValue());
                    Log.i(TAG, "Last Version Code:" + appVersionFunc.VersionCode);

                    Element dlinkElement = (Element) ((Element) node).getElementsByTagName("DownloadLink").item(0);
                    NodeList dlinkList = dlinkElement.getChildNodes();
                    appVersionFunc.DownloadLink = dlinkList.item(0).getNodeValue();
                    Log.i(TAG, "DownloadLink:" + appVersionFunc.DownloadLink);

                    Element plinkElement = (Element) ((Element) node).getElementsByTagName("PageLink").item(0);
                    NodeList plinkList = plinkElement.getChildNodes();
                    appVersionFunc.PageLink = plinkList.item(0).getNodeValue();
                    Log.i(TAG, "PageLink:" + appVersionFunc.PageLink);

                }
            }

        } catch (Exception e) {
            // Both handlers return the same possibly partly filled object, so the caller never
            // receives an exception from this method.
            Log.i(TAG, "XML Parsing Exception = " + e);
            return appVersionFunc;
        }
        catch (Throwable t)
        {

        }

        return appVersionFunc;
    }

    public void InstallUpdateFile(AppVersion lastVersion)
    {
        Log.i(TAG,"Update Step 1");
        Log.i(TAG,"Update:::" + lastVersion.VersionName + ":::" + lastVersion.VersionCode);
        Log.i(TAG,"Update:::" + lastVersion.DownloadLink);

        // DownloadLink must be non-null, as equals runs outside the try; an empty link only logs
        // and skips both the download and the PageLink fallback.
        if(lastVersion.DownloadLink.equals("")) {
            Log.i(TAG, "Update is null");
        }
        else{
            try {

                // This is the same fixed name passed to FileDownloader below, so any earlier copy
                // in the public Downloads folder is deleted before the new download.
                updateApkFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "Jaras.apk");
                updateApkUri = Uri.fromFile(updateApkFile);

                if (updateApkFile != null && updateApkFile.exists()) {
                    updateApkFile.delete();
                    Log.i(TAG,"Update Step 4.5: Deleted");
                }

                FileDownloader fileDownloader = new FileDownloader();

                Log.i(TAG, "context:" +_context.getPackageName());
                Log.i(TAG,"activity:" + _activity.getPackageName());
                fileDownloader.downloadFile(_context,_activity,lastVersion.DownloadLink,"Jaras.apk");

                Toast.makeText(_context, "Jaras V" + lastVersion.VersionName + " is Downloading ...", Toast.LENGTH_LONG).show();


            } catch (Exception E) {
                Log.i(TAG, "Error");
                E.printStackTrace();

                // Any failure above falls back to opening PageLink with ACTION_VIEW in whatever
                // app handles that Uri.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(lastVersion.PageLink));
                _context.startActivity(browserIntent);
            }
        }
    }

    /**
     * Starts an ACTION_VIEW intent for apkUri with the APK MIME type; any failure becomes a toast
     * and an error log rather than an exception.
     */
    private void installApk(Context context, Uri apkUri) {
        try {
            Intent install = new Intent(Intent.ACTION_VIEW);
            // From Android 7 (N) on, the installer is granted read access to the Uri with
            // FLAG_GRANT_READ_URI_PERMISSION. Below that, the intent instead gets
            // FLAG_ACTIVITY_NEW_TASK through setFlags, which replaces any other flags.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // برای اندروید 7+
                install.setDataAndType(apkUri, "application/vnd.android.package-archive");
                install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } else {
                // برای اندروید پایین‌تر از 7
                install.setDataAndType(apkUri, "application/vnd.android.package-archive");
                install.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(install);
        } catch (Exception e) {
            Toast.makeText(context, "خطا در نصب: " + e.getMessage(), Toast.LENGTH_LONG).show();
            Log.e("INSTALL_ERROR", e.getMessage());
        }
    }



}
