/*
 * Uploads a local file to a remote conversion service, waits for the job, downloads the result
 * into the convert-result folder and reports through a callback. startConvertJob drives the flow:
 * it posts the file, then calls checkConvertStatus up to 50 times with 300 ms pauses. A ready file
 * id goes to downloadFile, which writes the file, calls onConvertFinished and ensures a
 * "convert_document" folder record exists. Every request uses a new OkHttp client whose
 * interceptor adds Basic auth with API_KEY as the user name. All calls are synchronous on the
 * caller's thread, and the tag, callback and cancel flag are per-instance state.
 */
package com.example.pdfmaker.viewmodel;

import com.example.pdfmaker.PdfApplication;
import com.example.pdfmaker.R;
import com.example.pdfmaker.service.DBService;
import com.example.pdfmaker.utils.PathUtils;
import com.example.pdfmaker.utils.Utility;
import com.example.pdfmaker.vo.PdfFile;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Credentials;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class ConvertViewModel {

    static ConvertViewModel _this;
    /**
     * Static, so creating the folder record is serialized across all instances, not just one.
     */
    static Object lock = new Object();

    /**
     * Creates a new instance on every call and stores it in _this, so separate callers do not
     * share tag, callback or cancel state.
     */
    public static ConvertViewModel sharedInstance() {
        _this = new ConvertViewModel();
        return _this;
    }

    String szTag = "";
    /**
     * Volatile so that setCancel called from another thread is seen by the polling loop in
     * startConvertJob.
     */
    volatile boolean mIsCancel = false;

    public interface IOnConvertFinishedCallback {
        void onConvertFinished(String tag, String szFile);
        void onFailed(String tag);
    }

    IOnConvertFinishedCallback mOnConvertFinishedCallback;

    static final String API_KEY = "YOUR_ZAMZAR_API_KEY";
    // the conversion server; the setting pdfmaker.convert.url points it elsewhere (the tests: stubs/host/ConvertServer)
    static String apiUrl() {
        return System.getProperty("pdfmaker.convert.url", "https://api.zamzar.com/v1");
    }

    /**
     * Returns the first target file's id when status is "successful" and 0 when it is "failed".
     * Any other status, a success with no target files, or any exception gives -1, so
     * startConvertJob keeps polling. For example,
     * {"status":"successful","target_files":[{"id":42}]} gives 42. A target file without an id
     * also gives 0 and so reads as a failed job.
     */
    private int checkConvertStatus(int job_id) {
        String endpoint = apiUrl() + "/jobs/" + job_id;
        OkHttpClient client = getOkHttpClient();
        Request request = new Request.Builder()
                .url(endpoint)
                .get()
                .build();

        try {
            Response response = client.newCall(request).execute();

            JSONObject responseObject = new JSONObject(response.body().string());

            System.out.println(responseObject);
            response.close();

            if ("successful".equals(responseObject.optString("status"))) {
                // Return the file ID to download the file
                JSONArray targetFiles = responseObject.optJSONArray("target_files");
                if (targetFiles != null && targetFiles.length() > 0) {
                    return targetFiles.optJSONObject(0).optInt("id");
                }
            } else if ("failed".equals(responseObject.optString("status"))) {
                return 0;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Saves to <convert result path>/<fileName>.<targetFormat>. A non-2xx status or an IOException
     * returns "" without calling the callback, so startConvertJob then reports onFailed.
     */
    private String downloadFile(int fileId, String fileName, String targetFormat) {
        String endpoint = apiUrl() + "/files/" + fileId + "/content";
        String szFile = PathUtils.getConvertResultPath() + File.separator + fileName + "." + targetFormat;
        OkHttpClient client = getOkHttpClient();
        Request request = new Request.Builder()
                .url(endpoint)
                .get()
                .build();


        BufferedOutputStream out = null;
        try (Response response = client.newCall(request).execute()) {
            if (!response.isSuccessful()) {
                return "";
            }
            BufferedInputStream in = new BufferedInputStream(response.body().byteStream());
            out = new BufferedOutputStream(new FileOutputStream(szFile));
            int b;
            long t = System.currentTimeMillis();
            System.out.println("开始下载..." + t);

            while ((b = in.read()) != -1) {
                out.write(b);
                out.flush();
            }

            System.out.println("下载完成..." + (System.currentTimeMillis() - t) * 0.001);
            System.out.println("File downloaded");
            response.close();
            out.close();
            in.close();
            // Fires as soon as the file is written, before the database step, with the tag stored
            // by startConvertJob.
            mOnConvertFinishedCallback.onConvertFinished(szTag, szFile);

            // save to database
            synchronized (lock) {
                // Checking and inserting under the lock keeps two concurrent downloads from both
                // finding the record missing and both saving it.
                PdfFile vo = DBService.getInstance().queryPdfById("convert_document");
                if (null == vo) {
                    vo = new PdfFile();
                    vo.id = "convert_document";
                    vo.fileName = PdfApplication.getContext().getResources().getString(R.string.converted_doc);
                    vo.createTime = new Date().getTime();
                    vo.lastModified = vo.createTime;
                    vo.length = 0L;
                    vo.fileCount = 0;
                    vo.sort = -999999;
                    vo.type = "folder";
                    DBService.getInstance().saveOrUpdate(vo);
                }
            }

            return szFile;

        } catch (IOException e) {
            e.printStackTrace();
            return "";
        } finally {
            // Closes the output when an exception came before the explicit close above.
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    public String getTag() {
        return szTag;
    }

    public void setCancel(boolean b) {
        mIsCancel = b;
    }

    /**
     * Blocks until the job finishes, fails, is cancelled or runs out of polls, and returns the
     * saved path or "". The form's file name is the URL-encoded full source path, or the raw path
     * if encoding fails, while the content comes from the file itself. Fifty polls with 300 ms
     * sleeps allow about 15 s of waiting plus request time. Cancelling returns "" without calling
     * onFailed.
     */
    public String startConvertJob(String tag, String sourceFile, String destFormat, IOnConvertFinishedCallback callback) {
        szTag = tag;
        mOnConvertFinishedCallback = callback;
        String endpoint = apiUrl() + "/jobs";
        String res = "";
        OkHttpClient client = getOkHttpClient();

        // Specify some parameters on the job.
         String sentSourceFile = sourceFile;
        try {
            sentSourceFile = URLEncoder.encode(sourceFile, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        MediaType fileType = MediaType.parse("multipart/form-data");
        RequestBody requestBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("source_file", sentSourceFile, RequestBody.create(fileType, new File(sourceFile)))
                .addFormDataPart("target_format", destFormat)
                .build();

        Request request = new Request.Builder()
                .url(endpoint)
                .post(requestBody)
                .build();
        Call call = client.newCall(request);

        try {
            Response response = call.execute();

            JSONObject responseObject = new JSONObject(response.body().string());

            System.out.println(responseObject);

            for (int i = 0; i < 50; i++) {
                if (mIsCancel)
                    return "";
                // The job id comes from the creation reply; optInt gives 0 if it lacks one.
                int fileId = checkConvertStatus(responseObject.optInt("id"));
                // 0 means the job failed, -1 means it is still running
                if (0 == fileId)
                    break;
                if (fileId != -1) {
                    res = downloadFile(fileId,  Utility.getLastFileName(sourceFile, false), destFormat);
                    break;
                }
                Thread.sleep(300);
            }

            // A failed job, an exhausted poll count and a failed download all leave res empty and
            // end here.
            if (Utility.isNullOrEmpty(res)) {
                mOnConvertFinishedCallback.onFailed(tag);
            }

        } catch (Exception e) {
            // Any exception also ends in onFailed, including an interrupted sleep or a creation
            // reply that is not JSON.
            mOnConvertFinishedCallback.onFailed(tag);
            e.printStackTrace();
        }


        return res;
    }

    /**
     * Configure the OkHttp client to use Basic Authentication with the API
     * key supplied as the username
     *
     * @return OkHttpClient
     */
    private OkHttpClient getOkHttpClient() {
        // Each call builds a new client with ten-minute connect and read timeouts.
        return new OkHttpClient.Builder()
                .addInterceptor(new BasicAuthInterceptor(API_KEY))
                .connectTimeout(10 * 60, TimeUnit.SECONDS)
                .readTimeout(10 * 60, TimeUnit.SECONDS)
                .build();
    }

    /**
     * Uses header rather than addHeader, so any existing Authorization value is replaced.
     * Credentials.basic encodes the key with an empty password.
     */
    class BasicAuthInterceptor implements Interceptor {

        private String credentials;

        public BasicAuthInterceptor(String apiKey) {
            credentials = Credentials.basic(apiKey, "");
        }

        @Override
        public Response intercept(Interceptor.Chain chain) throws IOException {
            Request request = chain.request();
            Request authenticatedRequest = request.newBuilder()
                    .header("Authorization", credentials).build();
            return chain.proceed(authenticatedRequest);
        }
    }

}
