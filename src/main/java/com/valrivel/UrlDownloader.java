/*
 * Downloads any URL into a given directory on an AsyncTask and reports a success flag and the
 * resulting File to a listener on the UI thread. The body goes to file.download first and is
 * renamed only when a new name is given.
 */
package com.valrivel;

import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

public class UrlDownloader
{
    public interface DownloadListener
    {
        public void onDownloaded(boolean success, File dst_file);
    }



    class UrlDownloadTask extends AsyncTask<String, Void, Void>
    {
        private DownloadListener m_listener;
        private File m_dst_file;
        private boolean m_downloaded;

        public UrlDownloadTask(DownloadListener listener)
        {
            m_listener = listener;
            m_downloaded = false;
        }



        @Override protected Void doInBackground(String... params)
        {
            try
            {
                // params are the source URL, the destination directory path and an optional final
                // name, which may be null.
                URL url = new URL(params[0]);
                URLConnection conn = url.openConnection();
                conn.connect();

                InputStream input = new BufferedInputStream(url.openStream());
                File dst_file = new File(params[1], "file.download");
                try
                {
                dst_file.createNewFile();

                OutputStream output = new FileOutputStream(dst_file);
                try
                {
                byte buf[] = new byte[1024];
                int len;

                while ((len = input.read(buf)) != -1) output.write(buf, 0, len);

                output.flush();
                }
                finally { output.close(); }
                }
                finally { input.close(); }

                // With a null name the file keeps the name file.download, so a later download into
                // the same directory overwrites it.
                if (params[2] != null)
                {
                    m_dst_file = new File(params[1], params[2]);
                    dst_file.renameTo(m_dst_file);
                }
                else m_dst_file = dst_file;

                m_downloaded = true;
            }
            catch (Exception e) { }
            // Exceptions are swallowed; the listener then sees false, and m_dst_file is null if
            // the failure came before it was set.
            return null;
        }



        @Override protected void onPostExecute(Void result)
        {
            if (m_listener != null) m_listener.onDownloaded(m_downloaded, m_dst_file);
        }
    }



    public UrlDownloader(String src_url, File dst_dir, String new_name, DownloadListener listener)
    {
        UrlDownloadTask task = new UrlDownloadTask(listener);
        // dst_dir must be non-null, because its path is read here on the calling thread.
        task.execute(src_url, dst_dir.getAbsolutePath(), new_name);
    }
}
