/*
 * Android plugin class whose public methods take a String[] of script arguments and act on the
 * host app: sharing text or images through intents, checking installed packages, reading cookies,
 * opening a video screen, appending text to a file on external storage and launching APK
 * installation. Results go back to the script side through callbackToJs, using callback ids that
 * the setter methods (setCookieCallBack, setCheckAppCallBack, writeState) parse beforehand, so a
 * setter must run before its action or the id stays 0. A network-image share fans out: getShare
 * starts one thread per URL, each thread downloads in getShareBitmap and reports to the
 * synchronized showShare, and the last report builds the media-store URIs and calls shareMsg. The
 * static demo field holds whichever instance was constructed last.
 */
package main.java.com.test;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.zywx.wbpalmstar.engine.EBrowserView;
import org.zywx.wbpalmstar.engine.universalex.EUExBase;

public class UexAnDemo extends EUExBase {
    public Context context;
    /**
     * Assigned in every constructor call, so getInstance returns the most recently built instance,
     * or null before any exists.
     */
    public static UexAnDemo demo;
    public static UexAnDemo getInstance() {
        return demo;
    }

    public Context getContext(){
        return this.context;
    }

    public UexAnDemo(Context context, EBrowserView view) {
        super(context, view);
        demo = this;
        // Copies mContext from the base class, which is only usable after super has run.
        this.context = mContext;
        // Starts as an empty list so the clear in getShare has a list to act on the first time.
        sharePaths=new ArrayList<>();
    }

    public static int TEXT = 0;
    public static int DRAWABLE = 1;
    public static int HTML = 2;
    /**
     * Callback ids stay 0 until the matching setter parses one from parm[0]; Integer.parseInt
     * throws on a non-numeric id.
     */
    private int cookieCallBack;
    private int checkAppCallBack;
    private int writeStateCallBack;
    public String showToast;
    /**
     * Counts downloads finished for the current network share, successful or not; showShare resets
     * it to 0 once all have reported.
     */
    private int shareCount = 0;
    /**
     * Kept so worker threads can rebuild the share intent after getShare has returned.
     */
    private String[] shareParm;
    private List<Bitmap> bitmaps = new ArrayList<>();
    private List<String> sharePaths;
    private static final int WRITECODE = 1;
    String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE,Manifest.permission.READ_EXTERNAL_STORAGE};
    public void showToast(String[] parm){
        // String concatenation turns a null parm[0] into the text "null" rather than null.
        showToast = ""+parm[0];
    }

    public void notShowToast(String[] parm){
        showToast = "";
    }

    //分享
    public void getShare(final String[] parm){
        // Indexes used below: 0 package, 1 activity, 2 app name, 3 title, 4 text, 5 type ("0"
        // text, "1" image), 6 JSON path array, 7 chooser flag; parm[7] is read on every path, so
        // fewer than 8 elements throws.
        this.shareParm = parm;
        final ArrayList<Uri> uris = new ArrayList<>();
        if ("1".equals(parm[5])){       //分享图片
            boolean isShareWeb = false;
            sharePaths.clear();
            // parm[6] must be a JSON string array such as ["/sdcard/a.jpg","/sdcard/b.jpg"]; the
            // result replaces the list that was just cleared.
            sharePaths = new Gson().fromJson(parm[6],new TypeToken<List<String>>(){}.getType());
            // A single http or https entry sends the whole list down the download path; a local
            // path in that list fails URL parsing in getShareBitmap, so it is counted but not
            // shared.
            for (String path : sharePaths){   //判断是不是分享网络图片
                if (path.startsWith("http://") || path.startsWith("https://")){
                    isShareWeb = true;
                    break;
                }
            }
            Uri uri = null;
            if (isShareWeb){
                for (final String path : sharePaths){
                    // Sharing happens later from showShare on whichever thread finishes last, so
                    // getShare returns before anything is shared.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            getShareBitmap(path,parm[7]);
                        }
                    }).start();
                }
            }else {
                try {
                    // The timeline activity gets only the first path, as a single URI; every other
                    // target gets one URI per path.
                    if ("com.tencent.mm.ui.tools.ShareToTimeLineUI".equals(parm[1])){
                        // insertImage copies the file into the media store and returns a content
                        // URI string.
                        uri = Uri.parse(MediaStore.Images.Media.insertImage(context.getContentResolver(), sharePaths.get(0),null, null));
                    }else {
                        for (String path : sharePaths) {
                            uris.add(Uri.parse(MediaStore.Images.Media.insertImage(context.getContentResolver(), path, null, null)));
                        }
                    }
                } catch (FileNotFoundException e) {
                    // A missing file stops the loop, but the share still goes ahead with whatever
                    // URIs were added before it.
                    Log.d("test","exception"+e.getLocalizedMessage());
                }
                shareMsg(parm[0], parm[1], parm[2], parm[3], parm[4], parm[5],parm[7],uris,uri);
            }
        }else {
            // Non-image shares pass an empty list, which makes shareMsg use ACTION_SEND.
            shareMsg(parm[0], parm[1], parm[2], parm[3], parm[4], parm[5],parm[7],uris,null);
        }
    }
    @SuppressLint("NewApi")
    private void shareMsg(String packageId, String activityName, String appname,
            String msgTitle, String msgText, String type, String intentType, ArrayList<Uri> lists,Uri wxUri) {

        try {

            Intent intent = new Intent();
            // A non-empty list means several streams; the timeline case passes an empty list plus
            // wxUri, so it stays single-send.
            if (lists.size()>0)
            intent.setAction(Intent.ACTION_SEND_MULTIPLE);
            else
            intent.setAction(Intent.ACTION_SEND);
            if ("0".equals(type)){//文本分享
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, msgText);
            }else if ("1".equals(type)){//图片分享（分享网络图片需要先下载到本地，然后分享本地图片地址集合）
                intent.setType("image/*");
                if ("com.tencent.mm.ui.tools.ShareToTimeLineUI".equals(activityName)){//微信分享图片单独判断
                    intent.putExtra(Intent.EXTRA_STREAM,wxUri);
                }else {
                    intent.putExtra(Intent.EXTRA_STREAM,lists);
                }
            }
            if ("com.tencent.mm.ui.tools.ShareToTimeLineUI".equals(activityName)){
                intent.putExtra("Kdescription",msgText);
            }
            if ("QQ空间".equals(appname)){
                intent.putExtra("sms_body",msgText);
            }
            intent.putExtra(Intent.EXTRA_SUBJECT, msgTitle);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // An empty packageId opens the system chooser; a non-empty one targets the named
            // component, and intentType "1" still wraps that in a chooser.
            if (!packageId.isEmpty())
            {
                intent.setComponent(new ComponentName(packageId, activityName));
                if ("1".equals(intentType)) {
                    context.startActivity(Intent.createChooser(intent, msgTitle));
                } else {
                    context.startActivity(intent);
                }
            }else {
                context.startActivity(Intent.createChooser(intent, msgTitle));
            }
        } catch (Exception e) {
        }
    }

    public Bitmap getShareBitmap(String path, String intentType){
        Bitmap bitmap = null;
        try {
            URL url = new URL(path);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            // Only the connect phase is limited to 5 seconds; a non-200 response or undecodable
            // data leaves bitmap null.
            conn.setConnectTimeout(5000);//设置超时
            conn.setRequestMethod("GET");
            if(conn.getResponseCode() == HttpURLConnection.HTTP_OK){
                InputStream inputStream = conn.getInputStream();
                bitmap = BitmapFactory.decodeStream(inputStream);
                inputStream.close();
            }
            conn.disconnect();
        } catch (Exception e) {
        }
        showShare(bitmap,intentType);   //下载失败也要计数，否则永远等不到分享
        return bitmap;
    }

    /**
     * Synchronized because several download threads call this at once; shareCount and bitmaps are
     * changed only under this lock.
     */
    private synchronized void showShare(Bitmap bitmap,String intentType) {
        shareCount++;
        if (bitmap!=null){
            bitmaps.add(bitmap);
        }
        // Example: three URLs where the second fails; the third call makes shareCount 3, bitmaps
        // holds two images and the share sends two URIs as ACTION_SEND_MULTIPLE.
        if (shareCount==sharePaths.size()){  //所有网络图片下载完毕（成功或失败）
            final ArrayList<Uri> uris = new ArrayList<>();
            boolean isWx = "com.tencent.mm.ui.tools.ShareToTimeLineUI".equals(shareParm[1]);  //微信同样只分享第一张
            // bitmaps is in finishing order, not path order, so the "first" image for the timeline
            // target is the first download to complete.
            for (Bitmap sharedBitmap : bitmaps){
                uris.add(Uri.parse(MediaStore.Images.Media.insertImage(context.getContentResolver(), sharedBitmap, null, null)));
                if (isWx) break;   //只存要分享的那张
            }
            // Reset before sharing so the next getShare starts counting from zero.
            shareCount = 0;
            if (bitmaps!=null)bitmaps.clear();
            if (!uris.isEmpty())  //一张都没下载成功则不分享
            shareMsg(shareParm[0], shareParm[1], shareParm[2], shareParm[3], shareParm[4], shareParm[5],intentType,isWx ? new ArrayList<Uri>() : uris,isWx ? uris.get(0) : null);
        }
    }

    //检查应用是否存在
    public boolean isAvilible(Context context, String packageName){
        //获取packagemanager
        final PackageManager packageManager = context.getPackageManager();//获取packagemanager
        // Scans every installed package; the match ignores case, so "com.Foo" matches "com.foo".
        List<PackageInfo> pinfo = packageManager.getInstalledPackages(0);//获取所有已安装程序的包信息
        for(int i = 0; i < pinfo.size(); i++){
            if(pinfo.get(i).packageName.equalsIgnoreCase(packageName))
                return true;
        }
        return false;
    }

    @Override
    protected boolean clean() {
        // Returns true without releasing any state; shareParm, bitmaps and the callback ids stay
        // as they were.
        return true;
    }


    //获取cookie
    public void getCookie(String[] parm){
        // Only the argument count is checked; the cookie URL is fixed in the call below and parm's
        // contents are not used.
        if (parm.length>=1){
            CookieSyncManager.createInstance(mContext);
            // Sync is requested before reading so the cookie store is brought up to date first.
            CookieSyncManager.getInstance().sync();
            String cookies = CookieManager.getInstance().getCookie("https://detail.tmall.com/item.htm?id=565069904856&ali_refid=a3_430406_1007:1124100116:N:3117550967873418163_0_398240193112:7d4faa9b71af9610dda95098d076ea9d&ali_trackid=1_7d4faa9b71af9610dda95098d076ea9d&spm=a21bo.2017.201874-sales.15");
            Gson gson=new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.UPPER_CAMEL_CASE).create();
            // Gson turns the cookie string into a quoted JSON string, or the literal null when no
            // cookie exists for that URL.
            String json = gson.toJson(cookies);
            callbackToJs(cookieCallBack,true,json);
        }

    }

    //检查应用是否安装
    public void checkAppExist(String[] parm){
        if (parm.length>=1){
            boolean isAppInstalled = false;
            String appPackage = parm[0];
            try {
                // getApplicationInfo throws NameNotFoundException when the package is absent,
                // leaving isAppInstalled false; the callback receives JSON true or false.
                context.getPackageManager().getApplicationInfo(appPackage, PackageManager.GET_UNINSTALLED_PACKAGES);
                isAppInstalled = true;
            } catch (PackageManager.NameNotFoundException e) {
            }
            Gson gson=new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.UPPER_CAMEL_CASE).create();
            String json = gson.toJson(isAppInstalled);
            callbackToJs(checkAppCallBack,true,json);
        }

    }

    public void setCheckAppCallBack(String[] parm){
        this.checkAppCallBack = Integer.parseInt(parm[0]);
    }

    //跳播放页面
    public void intoVideoPage(String[] parm){
        if (parm.length>=1){
            String url = parm[0];
            // The title is optional; when it is omitted, null is put as the extra.
            String title = parm.length>1 ? parm[1] : null;
            Intent intent = new Intent(mContext,VideoActivity.class);
            intent.putExtra("url",url);
            intent.putExtra("title",title);
            startActivity(intent);
        }
    }

    /**
     * 参数说明：
     * 回调ID：parm[0]
     * */
    public void writeState(String[] parm){
        this.writeStateCallBack = Integer.parseInt(parm[0]);
    }

    /**
     * 直接写字符串到TXT中
     * 参数说明：
     * 文件名：parm[1]
     * 字符串数据：parm[2]
     * */
    public void stringWrite2Txt(String[] parm){
        // Files always go under the fixed folder 11111 at the external storage root; parm[0] is
        // not read here.
        String path = Environment.getExternalStorageDirectory().getAbsolutePath()+"/11111/";
        String fileName = parm[1];
        String data = parm[2];
        writeTxtToFile(data, path, fileName);
    }

    public void writeTxtToFile(String strcontent, String strFilePath, String strFileName) {
        // Rejects names that resolve outside the folder, e.g. "../x.txt" canonicalizes to the
        // storage root and fails the prefix test, so an error string is called back and nothing is
        // written.
        if (!isWithinDirectory(strFilePath, strFilePath + strFileName)) {
            Gson gson=new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.UPPER_CAMEL_CASE).create();
            String json = gson.toJson("Error on write File:" + strFileName + " is outside " + strFilePath);
            callbackToJs(writeStateCallBack,true,json);
            return;
        }
        //生成文件夹之后，再生成文件，不然会出错
        makeFilePath(strFilePath, strFileName);

        String strFileFullPath = strFilePath+strFileName;
        // 每次写入时，都换行写
        String strContent = strcontent + "\r\n";
        try {
            File file = new File(strFileFullPath);
            if (!file.exists()) {
                file.getParentFile().mkdirs();
                file.createNewFile();
            }
            // Mode "rwd" writes content through to the device on each write; seeking to the
            // current length makes every call append. getBytes uses the platform default charset.
            RandomAccessFile raf = new RandomAccessFile(file, "rwd");
            try {
                raf.seek(file.length());
                raf.write(strContent.getBytes());
            } finally {
                raf.close();
            }
            Gson gson=new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.UPPER_CAMEL_CASE).create();
            String json = gson.toJson("success");
            // Success and failure both call back with true; the outcome is only in the JSON text
            // ("success" or an error message).
            callbackToJs(writeStateCallBack,true,json);
        } catch (Exception e) {
            Gson gson=new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.UPPER_CAMEL_CASE).create();
            String json = gson.toJson("Error on write File:" + e);
            callbackToJs(writeStateCallBack,true,json);
        }
    }

    public  File makeFilePath(String filePath, String fileName) {
        File file = null;
        // Returns null for a rejected name, the same path check writeTxtToFile makes first.
        if (!isWithinDirectory(filePath, filePath + fileName)) {
            return file;
        }
        makeRootDirectory(filePath);
        try {
            file = new File(filePath + fileName);
            if (!file.exists()) {   //已有的文件保留，接着追加
                // createNewFile fails for a name in a missing subfolder; that exception is caught
                // here and writeTxtToFile's mkdirs creates the folder later.
                file.createNewFile();
            }
        } catch (Exception e) {

        }
        return file;
    }

    private static boolean isWithinDirectory(String dirPath, String filePath) {
        try {
            String dir = new File(dirPath).getCanonicalPath();
            String target = new File(filePath).getCanonicalPath();
            // The trailing separator stops a sibling folder from passing, e.g. dir /x/11111 would
            // otherwise match /x/111112/a.txt; a target equal to the folder itself also fails.
            String prefix = dir.endsWith(File.separator) ? dir : dir + File.separator;
            return target.startsWith(prefix);
        } catch (IOException e) {
            // Canonicalization errors count as outside, so the write is refused.
            return false;
        }
    }

    public static  void makeRootDirectory(String filePath) {
        File file = null;
        try {
            file = new File(filePath);
            if (!file.exists()) {
                // mkdir creates only the last level and returns false if the parent is missing;
                // the result is not checked.
                file.mkdir();
            }
        } catch (Exception e) {
        }
    }

    public void setCookieCallBack(String[] parm){
        cookieCallBack = Integer.parseInt(parm[0]);
    }

    //安装APK
    public void installApk(String[] params){
        String intentPath = params[0];
        String intentPackName ;
        // With one argument the package name falls back to the current process name, which forms
        // the file provider authority below.
        if (params.length==1){
            intentPackName = getAppProcessName(context);
        }else{
            intentPackName = params[1];
        }
//调用安装
        install(intentPath,intentPackName);
    }

    public String getAppProcessName(Context context) {
        //当前应用pid
        int pid = android.os.Process.myPid();
        //任务管理类
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        //遍历所有应用
        List<ActivityManager.RunningAppProcessInfo> infos = manager.getRunningAppProcesses();
        for (ActivityManager.RunningAppProcessInfo info : infos) {
            if (info.pid == pid)//得到当前应用
                return info.processName;//返回进程名
        }
        // Returns an empty string when no running process matches this pid, which would give the
        // authority ".fileProvider".
        return "";
    }

    private void install(String intentPath,String intentPackName) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // From Android N, a file URI is not allowed in an intent, so a content URI from
        // FileProvider is used; the authority name + ".fileProvider" must match a provider
        // declared in the manifest or getUriForFile throws.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            //参数1   上下文, 参数2 Provider主机地址和清单文件中保持一致   参数3  共享的文件
            Uri apkUri = FileProvider.getUriForFile(mContext.getApplicationContext(), intentPackName + ".fileProvider", new File(intentPath));
            intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
        } else {

            // Older versions accept a plain file URI, so no provider or read grant is needed.
            intent.setDataAndType(Uri.fromFile(new File(intentPath)),
                    "application/vnd.android.package-archive");
        }
        startActivity(intent);
    }

}
