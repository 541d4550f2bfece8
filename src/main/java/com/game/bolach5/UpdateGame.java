/*
 * Downloads the game's resource files before launching the game. It first fetches a signature JSON
 * listing each file's path, size and check value, and compares it with the record saved in
 * updateJson.json. Only files that are new, changed or not yet downloaded are queued. Every
 * download goes through one lazily created Volley queue, writes its bytes under the app's files
 * directory and reports back through a VolleyCallback. Those callbacks add to shared counters and
 * to the in-memory record; when the count reaches the size of listDataFile, the record is saved
 * and PlayGame starts with the signature's version.
 */
package com.game.bolach5;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.Volley;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.cordova.CordovaActivity;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdateGame extends CordovaActivity {
    private TextView textBar;
    private ProgressBar bar;
    private TextView textPending;
    /**
     * Maps each resource path to its check value, size, file name and dowload flag; it is loaded
     * from updateJson.json in startDowload and written back once every queued file has reported.
     */
    private JSONObject updateJson;
    /**
     * Sum of the signature sizes of all queued files, used as the progress bar maximum.
     */
    private int totalSizeDowload;
    private int totalDowload;
    /**
     * Counts every finished request, including ones reported after a write or network error, so
     * the completion test in the download callback is still reached.
     */
    private int totalFileDowloadSuccess;
    private String versionUpdate;
    private RequestQueue mRequestQueue;


    /**
     * Files queued for this run; public and static, and reset to a new empty list in each
     * onCreate.
     */
    public static List<FileData> listDataFile;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_game);

        bar = findViewById(R.id.bar);
        textBar = findViewById(R.id.textBar);
        textPending = findViewById(R.id.textPending);
        listDataFile = new ArrayList<>();
        updateJson = new JSONObject();
        totalSizeDowload = 0;
        totalDowload = 0;
        totalFileDowloadSuccess = 0;
        versionUpdate = "";

        // The signature file is fetched first into files/res/, and the real file list is built
        // only after that copy has been written.
        FileData fileData = new FileData();
        fileData.setFileHttp("http://game-cdn.example/res/signature.res.json");
        fileData.setFileName("signature.res.json");
        fileData.setFullDir("res/");

        dowload(fileData, new VolleyCallback() {
            @Override
            public void onSuccess(String result) {
            }

            @Override
            public void onSuccess(FileData fileData) {
                // Reads back the copy that dowload wrote under files/res/; if no copy exists,
                // readFromFile returns the text "null", the parse in startDowload fails, the list
                // stays empty and the game starts directly.
                String result = readFromFile(UpdateGame.this, "/res/signature.res.json");

                startDowload(result, false);
            }

            @Override
            public void onSuccess(String result, String type) {
            }
        });
    }
    @Override
    public void onBackPressed() {
        // Sends the task to the background instead of finishing, so pending downloads and their
        // callbacks keep running.
        moveTaskToBack(true);
    }
    /**
     * Decides whether a file from the signature must be downloaded, and leaves an entry with
     * dowload false in updateJson whenever it answers true. It returns false when the stored check
     * matches the new one and the stored entry says it was downloaded. A JSONException, such as a
     * missing check or size field, also returns false, so that file is skipped.
     */
    private boolean checkFileUpdate(String keyS, JSONObject newFileInfo) {
        try{
            if (updateJson.isNull(keyS))
            {
                JSONObject itemFileJson = new JSONObject();

                itemFileJson.put("check", newFileInfo.getString("check"));
                itemFileJson.put("size", newFileInfo.getInt("size"));
                // The file name is the text after the last slash, e.g. res/img/a.png gives a.png;
                // a key with no slash is kept whole.
                itemFileJson.put("fileName", keyS.substring(keyS.lastIndexOf('/') + 1, keyS.length()));
                itemFileJson.put("dowload", false);
                updateJson.put(keyS,itemFileJson);

                return true;
            }
            else
            {
                Object json = updateJson.get(keyS);


                // Copies the stored entry through its text form, so reading it does not touch the
                // object held in updateJson.
                JSONObject oldFileInfo = new JSONObject(json.toString());
                if (newFileInfo.getString("check").equals(oldFileInfo.getString("check")) && oldFileInfo.getBoolean("dowload"))
                {
                    return false;
                }
            }
            // Reached when the check value changed or the earlier download did not succeed; the
            // old entry is replaced.
            updateJson.remove(keyS);

            JSONObject itemFileJson = new JSONObject();

            itemFileJson.put("check", newFileInfo.getString("check"));
            itemFileJson.put("size", newFileInfo.getInt("size"));
            itemFileJson.put("fileName", keyS.substring(keyS.lastIndexOf('/') + 1, keyS.length()));
            itemFileJson.put("dowload", false);
            updateJson.put(keyS,itemFileJson);

            return true;
        }
        catch (JSONException e) {

            e.printStackTrace();
            return false;
        }
    }
    /**
     * Passes the login extras this activity received on to PlayGame, lower-casing the username and
     * adding the version read from the signature.
     */
    public void startGame()
    {
        Bundle extras = getIntent().getExtras();
        String username = extras.getString("username");
        username = username.toLowerCase();
        String token = extras.getString("token");
        String typeLogin = extras.getString("typeLogin");

        this.moveTaskToBack(true);
        this.finish();

        Intent intent = new Intent(UpdateGame.this, PlayGame.class);
        intent.putExtra("username", username);
        intent.putExtra("token", token);
        intent.putExtra("typeLogin", typeLogin);
        intent.putExtra("version", versionUpdate);

        startActivityForResult(intent, 0);
    }
    /**
     * Builds listDataFile from the signature text and starts one download per entry. The saved
     * record is loaded first so checkFileUpdate can compare against the last completed run. A
     * malformed signature is only logged, which leaves the list empty and starts the game at once.
     */
    private void startDowload(String result, boolean isServerData) {
        JSONObject signature = null;
        Iterator<String> keys;
        String keyS;
        String savedUpdateJson;
        try {
            savedUpdateJson = readFromFile(UpdateGame.this, "/updateJson.json");
            // A missing file comes back as the text "null"; it and an empty file both keep the
            // fresh empty record.
            if (!savedUpdateJson.equals("null") && !savedUpdateJson.isEmpty()) {
                updateJson = new JSONObject(savedUpdateJson);
            }

            signature = new JSONObject(result);

            versionUpdate = signature.getString("version");

            JSONObject data = signature.getJSONObject("data");

            keys = data.keys();
            while(keys.hasNext())
            {
                keyS = keys.next();
                // A bad entry is skipped on its own, so the remaining files are still queued.
                try {
                    Object json = data.get(keyS);

                    JSONObject newFileInfo = new JSONObject(json.toString());

                    if (checkFileUpdate(keyS, newFileInfo)) {
                        FileData fileData = new FileData();

                        fileData.setFullDir(keyS);
                        // Each data key is both the path on the server and the path under the
                        // files directory, e.g. key res/a/b.png is saved as files/res/a/b.png.
                        fileData.setFileHttp("http://game-cdn.example/" + keyS);
                        String fName = fileData.getFileHttp();
                        fName = fName.substring(fName.lastIndexOf('/') + 1, fName.length());
                        fileData.setFileName(fName);
                        fileData.setSize(newFileInfo.getInt("size"));
                        fileData.setCheck(newFileInfo.getString("check"));

                        totalSizeDowload += fileData.getSize();

                        listDataFile.add(fileData);
                    }
                }
                catch (JSONException e)
                {

                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (listDataFile.size() > 0) {
            bar.setMax(totalSizeDowload);
            // Shows an extra pending text when more than 5000 files are queued.
            if (listDataFile.size() > 5000) {
                textPending.setText("Lần đầu tải sẽ lâu hơn...");
            }
            for (FileData fileData : listDataFile) {
                dowload(fileData, new VolleyCallback() {
                    @Override
                    public void onSuccess(String result) {
                    }

                    @Override
                    public void onSuccess(FileData fileData) {
                        // Progress adds the size from the signature, not the bytes received, and
                        // adds it whether or not the write succeeded.
                        totalDowload += fileData.getSize();
                        totalFileDowloadSuccess += 1;
                        bar.setProgress(totalDowload);
                        textBar.setText(UpdateGame.formatSize( totalDowload) + "/" + UpdateGame.formatSize(totalSizeDowload));

                        JSONObject itemFileJson = new JSONObject();
                        try
                        {
                            // Replaces the entry with one holding the actual outcome in its
                            // dowload flag, so a file that failed stays false and is queued again
                            // next run.
                            if (!updateJson.isNull(fileData.getFullDir()))
                            {
                                updateJson.remove(fileData.getFullDir());
                            }

                            itemFileJson.put("check", fileData.getCheck());
                            itemFileJson.put("size", fileData.getSize());
                            itemFileJson.put("fileName", fileData.getFileName());
                            itemFileJson.put("dowload", fileData.getDowload());
                            updateJson.put(fileData.getFullDir(), itemFileJson);
                        } catch (JSONException e)
                        {
                            Log.e(CordovaActivity.TAG, "error");
                            e.printStackTrace();
                        }


                        // All files handled: persist the update state and launch the game
                        if(totalFileDowloadSuccess >= listDataFile.size())
                        {
                            try {
                                // The record is written only here, after every queued file has
                                // reported; if the app stops earlier, the next run compares
                                // against the older record and queues this run's files again.
                                OutputStreamWriter outputStreamWriter = new OutputStreamWriter(UpdateGame.this.openFileOutput("updateJson.json", Context.MODE_PRIVATE));
                                outputStreamWriter.write(updateJson.toString());
                                outputStreamWriter.close();
                                Log.e(CordovaActivity.TAG, "thành công");

                                startGame();
                            }
                            catch (IOException e) {
                                Log.e("Exception", "File write failed: " + e.toString());
                            }
                        }
                    }
                    @Override
                    public void onSuccess(String result, String type) {
                    }
                });
            }
        } else {
            // Nothing needs downloading, so the game starts at once.
            startGame();
        }

    }

    /**
     * Fetches one file as bytes and writes it under the files directory, then calls
     * onSuccess(FileData) with the dowload flag set from the result. A write error or network
     * error also calls it, with the flag false, while a null body is only logged.
     */
    private void dowload(final FileData fileData,final VolleyCallback callback)
    {
        InputStreamVolleyRequest request = new InputStreamVolleyRequest(Request.Method.GET, fileData.getFileHttp(),
                new Response.Listener<byte[]>() {

                    @Override
                    public void onResponse(byte[] response) {

                        try {
                            if (response != null) {
                                String dir = fileData.getFullDir();
                                File folder;

                                // This one file name is written straight into the files directory,
                                // whatever its path.
                                if(fileData.getFileName().equals("glory.max_run.js"))
                                {
                                    folder = new File(UpdateGame.this.getFilesDir(), "");
                                }
                                else
                                {
                                    // Drops the file name from the path, e.g. res/a/b.png gives
                                    // res/a; a path with no slash throws here and ends in the
                                    // catch below as a failed download.
                                    dir = dir.substring(0, dir.lastIndexOf("/"));

                                    folder = new File(UpdateGame.this.getFilesDir(), dir);
                                }

                                File targetFile = new File(folder, fileData.getFileName());
                                // Rejects any path that resolves outside the files directory,
                                // through .. parts or links, before any folder is created or byte
                                // is written.
                                if (!isInsideDir(UpdateGame.this.getFilesDir(), targetFile)) {
                                    throw new IOException("File path outside of files dir: " + fileData.getFullDir());
                                }

                                if (!folder.exists() && !folder.isDirectory()) {
                                    folder.mkdirs();
                                }

                                FileOutputStream outputStream = new FileOutputStream(targetFile);

                                outputStream.write(response);
                                outputStream.close();
                                fileData.setDowload(true);
                                callback.onSuccess(fileData);
                            } else {
                                fileData.setDowload(false);

                                Log.d("KEY_ERROR", "NULL FILE");
                            }
                        } catch (Exception e) {
                            fileData.setDowload(false);
                            callback.onSuccess(fileData);
                            Log.d("KEY_ERROR", "UNABLE TO DOWNLOAD FILE");
                            e.printStackTrace();
                        }
                    }
                } ,new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                callback.onSuccess(fileData);

                Log.d("KEY_ERROR", "UNABLE TO DOWNLOAD FILE");
                error.printStackTrace();

            }
        } ,null);

        // One queue with a HurlStack is created on the first download and reused by every later
        // one.
        if (mRequestQueue == null) {
            mRequestQueue = Volley.newRequestQueue(getApplicationContext(), new HurlStack());
        }

        mRequestQueue.add(request);
    }
    /**
     * Compares canonical paths, which resolve .. and symbolic links. The added separator means a
     * sibling such as files2 does not match files, and the base directory itself does not count as
     * inside.
     */
    private static boolean isInsideDir(File base, File target) throws IOException {
        String basePath = base.getCanonicalPath();
        String targetPath = target.getCanonicalPath();
        return targetPath.startsWith(basePath + File.separator);
    }
    /**
     * Formats a byte count in binary units with one decimal: 63 minus the leading zeros is the
     * index of the highest set bit, and dividing by 10 gives the unit step. For 1536 the highest
     * bit is 10, so z is 1 and the result is 1536/1024 = 1.5 KB. Values under 1024, negatives
     * included, are printed as plain bytes.
     */
    public static String formatSize(long v) {
        if (v < 1024) return v + " B";
        int z = (63 - Long.numberOfLeadingZeros(v)) / 10;
        return String.format("%.1f %sB", (double)v / (1L << (z*10)), " KMGTPE".charAt(z));
    }
    /**
     * Reads a file given by a path relative to the files directory that starts with a slash. It
     * returns the text "null" when the file is missing or a read fails. Otherwise each line is
     * prefixed with a newline, which JSON parsing skips as leading whitespace.
     */
    private String readFromFile(Context context, String fileDir) {

        String ret = "null";

        try {
            String fileUpdate = context.getFilesDir() + fileDir;

            File fileJson = new File(fileUpdate);
            if (fileJson.exists()) {
                BufferedReader bufferedReader = new BufferedReader( new FileReader ( fileJson ));
                String line = "";
                StringBuilder stringBuilder = new StringBuilder();

                while ( (line = bufferedReader.readLine()) != null ) {
                    stringBuilder.append("\n").append(line);
                }
                bufferedReader.close();

                ret = stringBuilder.toString();
            }
        }
        catch (FileNotFoundException e) {
            Log.e("login activity", "File not found: " + e.toString());
        } catch (IOException e) {
            Log.e("login activity", "Can not read file: " + e.toString());
        }

        return ret;
    }

}
