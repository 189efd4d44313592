/*
 * Downloads a Drive file by id into one of four directories and reports the result. The
 * constructor resolves and, where allowed, creates the directory, then starts a DriveDownloadTask.
 * The task streams the response into a temporary file.download and renames it to the requested
 * name. On the UI thread it then hands the listener a success flag and the final File.
 */
package com.valrivel;

import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

public class DriveDownloader
{
    public interface DownloadListener
    {
        public void onDownloaded(boolean success, File dst_file);
    }



    class DriveDownloadTask extends AsyncTask<String, Void, Void>
    {
        private DownloadListener m_listener;
        private File m_dst_file;
        /**
         * Stays false unless every step up to and including the rename call finished without an
         * exception.
         */
        private boolean m_downloaded;

        public DriveDownloadTask(DownloadListener listener)
        {
            m_listener = listener;
            m_downloaded = false;
        }



        /**
         * params are the Drive id, the destination directory path and the final name, in the order
         * the constructor passes them.
         */
        @Override protected Void doInBackground(String... params)
        {
            try
            {
                // The id is appended unchanged to the query string.
                URL url = new URL("https://drive.google.com/uc?export=download&id="+params[0]);
                URLConnection conn = url.openConnection();
                InputStream input = null;
                OutputStream output = null;
                File dst_file = new File(params[1], "file.download");
                try
                {
                conn.connect();

                input = new BufferedInputStream(url.openStream());
                dst_file.createNewFile();

                output = new FileOutputStream(dst_file);
                byte buf[] = new byte[1024];
                int len;

                while ((len = input.read(buf)) != -1) output.write(buf, 0, len);

                output.flush();
                }
                finally
                {
                    // Nested finally blocks close the output, then the input, then disconnect;
                    // each one runs even if the previous close throws.
                    try { if (output != null) output.close(); }
                    finally
                    {
                        try { if (input != null) input.close(); }
                        finally { if (conn instanceof HttpURLConnection) ((HttpURLConnection) conn).disconnect(); }
                    }
                }

                // Writing to file.download first means the requested name appears only after the
                // whole body was copied; a failure leaves file.download in place.
                m_dst_file = new File(params[1], params[2]);
                dst_file.renameTo(m_dst_file);

                m_downloaded = true;
            }
            catch (Exception e) { }
            // The Void result is unused; the outcome travels in m_downloaded and m_dst_file, which
            // onPostExecute reads.
            return null;
        }



        @Override protected void onPostExecute(Void result)
        {
            // If an exception came before the rename, m_dst_file is still null here.
            if (m_listener != null) m_listener.onDownloaded(m_downloaded, m_dst_file);
        }
    }



    /**
     * Types 0 to 2 select app directories that are created if missing. Type 3 selects /tmp, which
     * is never created. Any other type, or a missing /tmp, returns without starting a task, so the
     * listener is never called.
     */
    public DriveDownloader(String drive_id, int dst_dir_type, String new_name, DownloadListener listener)
    {
        int dst_mkdir = 0;
        String dst_dir = null;

        switch (dst_dir_type)
        {
            case 0: //main data dir
                dst_dir = AppUtils.initBaseDir(null, true);
                dst_mkdir = 1;
                break;
            case 1: //Icon dir
                dst_dir = AppUtils.getIconDir(null, true);
                dst_mkdir = 1;
                break;
            case 2: //User defined dir
                dst_dir = AppUtils.getUserClassifyDir(null, true);
                dst_mkdir = 1;
                break;
            case 3: //temp dir
                dst_dir = "/tmp";
                dst_mkdir = 0;
                break;
        }

        // A null path from a helper likewise returns without a task or a callback.
        if (dst_dir == null) return;
        File dst_dir_file = new File(dst_dir);

        if (!dst_dir_file.exists())
        {
            if (dst_mkdir == 0) return;
            dst_dir_file.mkdirs();
        }
        DriveDownloadTask task = new DriveDownloadTask(listener);
        task.execute(drive_id, dst_dir, new_name);
    }
}
