/*
 * Compresses a directory into a zip file and extracts a zip into a directory, each on an AsyncTask
 * with optional progress. Both map their work onto 50 progress steps. zip counts top-level
 * children; unzip counts entries and adds a caller-supplied offset, so a caller can chain two
 * stages on one dialog. Unzip skips entries whose resolved path falls outside the target
 * directory.
 */
package com.valrivel;

import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.google.common.io.Files;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Both tasks run on AsyncTask. An exception stops the task, and the completion callback, which
 * fires on the UI thread either way, hears false.
 */
public class ZipHelper
{
    public interface OnCompleteListener { void onComplete(boolean success); }



    /**
     * Reads the archive sequentially with ZipInputStream; a separate ZipFile is opened only to
     * count entries for scaling.
     */
    static class UnzipTask extends AsyncTask<String, Integer, Boolean> //unzip task class
    {
        private ProgressDialog m_dialog;
        private int m_progress_offset;
        private OnCompleteListener m_callback;



        UnzipTask(ProgressDialog dialog, int progress_offset, OnCompleteListener callback)
        {
            m_dialog = dialog;
            m_progress_offset = progress_offset;
            m_callback = callback;
        }



        /**
         * Returns 0 if the archive cannot be opened.
         */
        private int countEntries(String src_file)  //count entries inside the zip file
        {
            int count = 0;
            try
            {
                ZipFile zf = new ZipFile(src_file);
                count = zf.size();
                zf.close();
            }
            catch (Exception e) { }

            return count;
        }



        /**
         * getCanonicalPath resolves ".." and symbolic links, so an entry named ../x under
         * /data/app/ becomes /data/x and fails the prefix test.
         */
        private static boolean isInDir(String path, String base_path) throws IOException  //check that a path resolves inside the base directory
        {
            return new File(path).getCanonicalPath().startsWith(base_path);
        }



        @Override protected Boolean doInBackground(String... params)
        {
            try
            {
                // params are the source zip path, then the destination directory.
                String src_file = params[0];
                String dst_dir = params[1];
                // The trailing separator lets entry names be appended by plain concatenation.
                if (!dst_dir.endsWith(File.separator)) dst_dir += File.separator;
                File dir = new File(dst_dir);
                if (!dir.isDirectory()) dir.mkdirs();
                String base_path = dir.getCanonicalPath();
                // The trailing separator keeps a sibling such as /data/app2/x from matching the
                // base /data/app.
                if (!base_path.endsWith(File.separator)) base_path += File.separator;

                // Entries per progress step: 200 entries give 4, so entry 100 publishes step 25.
                // Without a dialog nothing is published and the scale is unused.
                float scale = (m_dialog != null ? (float) countEntries(src_file) / 50f : 1f);
                try (ZipInputStream zin = new ZipInputStream(new FileInputStream(src_file)))
                {

                ZipEntry en;
                int i = 0;
                while ((en = zin.getNextEntry()) != null)
                {
                    // Entries outside the base are skipped but still count toward progress.
                    if (!isInDir(dst_dir + en.getName(), base_path))
                    {
                        zin.closeEntry();
                    }
                    else if (!en.isDirectory())
                    {
                        File file = new File(dst_dir + en.getName());

                        // Parents are created only when the name contains a separator; a top-level
                        // file goes straight into dst_dir, which already exists.
                        if (en.getName().contains(File.separator) && !file.getParentFile().exists())
                        {
                            File parent_dir = file.getParentFile();
                            parent_dir.mkdirs();
                        }

                        // An existing file at this path is overwritten.
                        try (BufferedOutputStream bout = new BufferedOutputStream(new FileOutputStream(file)))
                        {
                            byte[] buffer = new byte[1024];
                            int n;

                            while ((n = zin.read(buffer)) != -1) bout.write(buffer, 0, n);
                        }

                        zin.closeEntry();
                    }
                    else
                    {
                        // A directory entry creates its folder along with any missing parents.
                        File file = new File(dst_dir+en.getName());
                        if (!file.isDirectory()) file.mkdirs();
                    }
                    if (m_dialog != null) publishProgress((int) (i / scale));
                    i++;
                }
                }
            }
            catch(Exception e) { return false; }

            return true;
        }



        @Override protected void onPostExecute(Boolean result)
        {
            if (m_callback != null) m_callback.onComplete(result);
        }



        @Override protected void onProgressUpdate(Integer[] values)
        {
            if (m_dialog != null) m_dialog.setProgress(m_progress_offset + values[0]);
        }
    }



    /**
     * progress_offset shifts every step; 50 places this stage after an earlier one that used 0 to
     * 50.
     */
    void unzip(String src_file, String dst_dir, ProgressDialog dialog, int progress_offset, OnCompleteListener callback)
    {
        UnzipTask task = new UnzipTask(dialog, progress_offset, callback);
        task.execute(src_file, dst_dir);
    }



    /**
     * With no dialog, no progress is published and the offset is ignored.
     */
    public void unzipQuietly(String src_file, String dst_dir, OnCompleteListener callback)
    {
        UnzipTask task = new UnzipTask(null, 0, callback);
        task.execute(src_file, dst_dir);
    }



    /**
     * Walks the source tree recursively and writes one entry per file or empty directory.
     */
    static class ZipTask extends AsyncTask<String, Integer, Boolean> //zip file class
    {
        private ProgressDialog m_dialog;
        private OnCompleteListener m_callback;



        ZipTask(ProgressDialog dialog, OnCompleteListener callback)
        {
            m_dialog = dialog;
            m_callback = callback;
        }



        @Override protected Boolean doInBackground(String... params)
        {
            try
            {
                // params are the source directory, then the destination zip path.
                String src_dir = params[0];
                String dst_file = params[1];
                String folder_path = (src_dir.endsWith(File.separator) ? src_dir : src_dir+File.separator);
                File src_folder = new File(folder_path);

                // If the source is not a directory, no zip file is created and the task still
                // returns true.
                if (src_folder.isDirectory())
                {
                    try (BufferedOutputStream bout = new BufferedOutputStream(new FileOutputStream(dst_file));
                         ZipOutputStream zipOut = new ZipOutputStream(bout))
                    {
                    File[] children = src_folder.listFiles();

                    if (children != null)
                    {
                        // Progress counts only top-level children and is published after each one
                        // is added. With 10 children the scale is 0.2, so the fifth child (i = 4)
                        // publishes step 20.
                        float scale = (float) children.length / 50f;
                        int i = 0;
                        for (File file : children)
                        {
                            addToZip(file, "", zipOut);
                            publishProgress((int) (i / scale));
                            i++;
                        }
                    }

                    // finish writes the archive's central directory before the try-with-resources
                    // closes the streams.
                    zipOut.finish();
                    }
                }
            }
            catch (Exception e) { return false; }

            return true;
        }



        @Override protected void onPostExecute(Boolean result)
        {
            if (m_callback != null) m_callback.onComplete(result);
        }



        @Override protected void onProgressUpdate(Integer[] values)
        {
            // This is called only after children were added; the dialog is used without a null
            // check, so zip needs a non-null dialog.
            m_dialog.setProgress(values[0]);
        }



        void addToZip(File file, String prefix, ZipOutputStream zipOut) throws IOException //recursive process
        {
            // Entry names are relative to the source folder: the prefix grows with each parent
            // name, so icons/a.png inside it becomes the entry icons/a.png.
            String entry_name = prefix + file.getName();

            if (file.isDirectory())
            {
                entry_name += "/";
                File[] children = file.listFiles();
                // A non-empty directory gets no entry of its own, because its files carry its
                // path. Nested children are sorted for a stable order, while the top level keeps
                // the listFiles order.
                if (children != null && children.length > 0)
                {
                    Arrays.sort(children);

                    for (File file2 : children) addToZip(file2, entry_name, zipOut);
                    return;
                }
            }

            // Reached for files and for empty directories; an empty directory gets an entry ending
            // in '/' so that extraction recreates it.
            ZipEntry ze = new ZipEntry(entry_name);
            ze.setTime(file.lastModified());
            zipOut.putNextEntry(ze);

            if (file.isFile())
            {
                // Guava copies the file's bytes into the current entry; the next putNextEntry
                // closes this entry.
                Files.asByteSource(file).copyTo(zipOut);
            }
        }
    }



    /**
     * Progress starts at 0 with no offset.
     */
    void zip(String src_dir, String dst_file, ProgressDialog dialog, OnCompleteListener callback)
    {
        ZipTask task = new ZipTask(dialog, callback);
        task.execute(src_dir, dst_file);
    }
}
