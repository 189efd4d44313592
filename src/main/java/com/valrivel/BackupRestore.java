/*
 * Backs up the app's base data directory to a user-chosen Uri as a zip and restores it again,
 * reporting the outcome through one OnFinishedListener. A backup zips the directory into a cache
 * file, and then a CopyTask streams that file to the Uri. A restore copies the Uri into the same
 * cache file and then unzips it over the base directory. Each stage's completion callback starts
 * the next one, and the listener, dialog and cache file live in shared fields, so the listener
 * must fire before the next call begins. Each stage contributes up to 50 progress steps, and the
 * second stage is offset by 50.
 */
package com.valrivel;

import android.app.Activity;
import android.app.ProgressDialog;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.ParcelFileDescriptor;

import com.jaldaren.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;

public class BackupRestore
{
    public interface OnFinishedListener
    {
        void onResult(boolean success);
    }



    /**
     * Held weakly so that a pending task does not keep the Activity reachable; each use calls
     * get() directly.
     */
    private WeakReference<Activity> m_activity_ref;
    /**
     * Cache-directory zip shared by both flows: the zip or restore copy writes it, the export or
     * unzip reads it, and a flow that succeeds deletes it.
     */
    private File m_backup_file = null;
    private ProgressDialog m_progress_dlg = null;
    /**
     * Replaced at the start of each backup or restore, so the most recent caller receives the
     * result.
     */
    private OnFinishedListener m_listener;



    public BackupRestore(Activity activity)
    {
        m_activity_ref = new WeakReference<> (activity);
    }



    //BACKUP
    private void onExportDone(boolean success)  //backup completion
    {
        // Completion of the export copy; onCopyFinished treats is_import false as the end of a
        // backup.
        onCopyFinished(success, false);
    }



    /**
     * Opens the Uri with mode "wt" so that an existing target is truncated, then copies the cache
     * zip into it on a CopyTask whose steps sit after the zip stage's.
     */
    private void exportTo(Uri export_uri)  //export the temporary backup file to a uri location
    {
        try
        {
            ParcelFileDescriptor pfd = m_activity_ref.get().getContentResolver().openFileDescriptor(export_uri, "wt");
            if (pfd != null)
            {
                FileOutputStream output = new FileOutputStream(pfd.getFileDescriptor());
                // Bytes per progress step. For example, a 1,000,000-byte zip gives a scale of
                // 20,000, so after 500,000 bytes the dialog shows 50 + 25 = 75.
                float scale = (float) (m_backup_file.length()) / 50f;

                FileInputStream input = new FileInputStream(m_backup_file);

                CopyTask task = new CopyTask(m_progress_dlg, 50, scale, success -> onExportDone(success));
                // The descriptor travels with the streams so that the task's finally block can
                // close it after copying.
                task.execute(new CopyStreams(input, output, pfd));
            }
        }
        catch (Exception e)
        {
            // An exception while opening the Uri or the cache file reports false without the error
            // toast that onCopyFinished shows.
            m_listener.onResult(false);
        }
    }



    //RESTORE
    private void deleteTempFile()
    {
        // Last step of a restore, reached only from the unzip callback after extraction succeeded.
        // It removes the cache zip and then reports true.
        if (m_backup_file != null && m_backup_file.exists()) m_backup_file.delete();
        m_listener.onResult(true);
    }



    /**
     * Completion of the restore copy; on success onCopyFinished moves on to unzipping.
     */
    private void onImportDone(boolean success)  //restore completion
    {
        onCopyFinished(success, true);
    }



    /**
     * On failure an error toast is shown and false is reported. On success an import is unzipped
     * first, and the listener hears true only once unzipping succeeds.
     */
    private void onCopyFinished(boolean success, boolean is_import) //called for exportTo/restore completion
    {
        if (success)
        {
            if (is_import)
            {
                ZipHelper zh = new ZipHelper();
                // deleteTempFile runs from the unzip task's completion callback, so the cache file
                // is removed only after extraction succeeds; a failed one reports an error.
                zh.unzip(m_backup_file.getAbsolutePath(), AppUtils.initBaseDir(m_activity_ref.get(), false), m_progress_dlg, 50,
                        unzipped -> { if (unzipped) deleteTempFile(); else onCopyFinished(false, true); });
            }
            else //backup
            {
                // The zip has now been written to the Uri, so the cache copy is removed before
                // true is reported.
                if (m_backup_file != null && m_backup_file.exists()) m_backup_file.delete();
                m_listener.onResult(true);
            }
        }
        else
        {
            // Failed zip, copy and unzip stages all route here with success false.
            AppUtils.showToastRes(m_activity_ref.get(), R.string.err);
            m_listener.onResult(false);
        }
    }



    /**
     * Copies one stream pair in the background and reports mapped progress and a Boolean result on
     * the UI thread. Being static, it links back to BackupRestore only through the listener lambda
     * passed in.
     */
    private static class CopyTask extends AsyncTask<CopyStreams, Integer, Boolean>
    {
        private WeakReference<ProgressDialog> m_progress_dlg_ref;
        /**
         * Bytes per progress step, which is the total size divided by 50.
         */
        private float m_scale;
        /**
         * Added to every step so that this stage appears after an earlier one: 0 for the restore
         * copy, 50 for the export copy.
         */
        private int m_offset;
        private OnFinishedListener m_listener;



        CopyTask(ProgressDialog progress_dlg, int offset, float scale, OnFinishedListener listener)
        {
            m_progress_dlg_ref = new WeakReference<>(progress_dlg);
            m_offset = offset;
            m_scale = scale;
            m_listener = listener;
        }



        @Override protected Boolean doInBackground(CopyStreams[] streams)
        {
            try
            {
                FileInputStream input = streams[0].input;
                FileOutputStream output = streams[0].output;

                byte[] buf = new byte[16*1024];
                int len = 0;
                int total_bytes = 0;

                // Copies in 16 KB chunks and publishes total_bytes / m_scale after each one. For
                // example, 163,840 bytes with a scale of 20,000 gives step 8.
                while ((len = input.read(buf, 0, buf.length)) > 0)
                {
                    output.write(buf, 0, len);
                    total_bytes += len;
                    publishProgress((int) ((float)(total_bytes) / m_scale));
                }

                input.close();
                output.close();
            }
            catch (Exception e)
            {
                e.printStackTrace();
                // Any I/O error returns false, and the finally block still runs before the return.
                return false;
            }
            finally
            {
                try
                {
                    // The streams and descriptor are closed whether or not the copy threw. Errors
                    // from closing them are ignored and do not change the result.
                    try { streams[0].input.close(); } catch (Exception e) { }
                    try { streams[0].output.close(); } catch (Exception e) { }
                    if (streams[0].file != null) streams[0].file.close();
                }
                catch (Exception e) { }
            }

            // Reached only when the copy loop completed without an exception.
            return true;
        }



        @SuppressWarnings("NullableProblems")
        @Override protected void onPostExecute(Boolean result)
        {
            // Runs on the UI thread; the BackupRestore lambdas route the result to onExportDone or
            // onImportDone.
            if (m_listener != null) m_listener.onResult(result);
        }



        @Override protected void onProgressUpdate(Integer[] values)
        {
            ProgressDialog progress_dlg = m_progress_dlg_ref.get();
            // Offset plus the stage step, so a restore copy moves the dialog through roughly 0 to
            // 50 and an export copy through 50 to 100.
            progress_dlg.setProgress(m_offset + values[0]);
        }
    }



    /**
     * Bundles both streams and the descriptor into the single AsyncTask parameter so that
     * doInBackground can close all three.
     */
    private class CopyStreams
    {
        FileInputStream input;
        FileOutputStream output;
        ParcelFileDescriptor file;

        //custom container for background process parameters
        CopyStreams(FileInputStream input, FileOutputStream output, ParcelFileDescriptor file)
        {
            this.input = input;
            this.output = output;
            this.file = file;
        }
    }



    //primary exported functions
    public void backup(Uri uri, ProgressDialog progress_dlg, OnFinishedListener listener)
    {
        // Starts the chain zip, exportTo, onExportDone, onCopyFinished. The listener and dialog
        // are stored in fields because the later stages run from callbacks.
        m_listener = listener;
        m_progress_dlg = progress_dlg;
        // Restore uses the same cache name; the zip stage overwrites whatever file is there.
        m_backup_file = new File(AppUtils.getCacheDirectory(m_activity_ref.get()), "temp-backup.zip");
        // deleteOnExit also schedules removal at normal VM exit, covering runs that end before the
        // success path deletes the file.
        m_backup_file.deleteOnExit();

        ZipHelper zh = new ZipHelper();
        // The zip stage fills steps 0 to 50 with no offset. exportTo runs on the UI thread after
        // the zip task posts success; a failed zip reports an error.
        zh.zip(AppUtils.initBaseDir(m_activity_ref.get(), false), m_backup_file.getAbsolutePath(), m_progress_dlg,
                zipped -> { if (zipped) exportTo(uri); else onCopyFinished(false, false); });
    }



    /**
     * Copies the chosen Uri into the cache zip (steps 0 to 50), then onImportDone unzips it into
     * the base directory (steps 50 onward).
     */
    public void restore(Uri uri, ProgressDialog progress_dlg, OnFinishedListener listener)
    {
        m_listener = listener;
        m_progress_dlg = progress_dlg;
        try
        {
            ParcelFileDescriptor pfd = m_activity_ref.get().getContentResolver().openFileDescriptor(uri, "r");
            if (pfd != null)
            {
                m_backup_file = new File(AppUtils.getCacheDirectory(m_activity_ref.get()), "temp-backup.zip");
                m_backup_file.deleteOnExit();
                // The descriptor's size sets the scale. For example, 400,000 bytes gives 8,000, so
                // 80,000 bytes copied shows step 10.
                float scale = (float) pfd.getStatSize() / 50f;

                FileInputStream input = new FileInputStream(pfd.getFileDescriptor());
                FileOutputStream output = new FileOutputStream(m_backup_file);

                CopyTask task = new CopyTask(m_progress_dlg, 0, scale, success -> onImportDone(success));
                task.execute(new CopyStreams(input, output, pfd));
            }
        }
        catch (Exception e)
        {
            // A failure while opening the Uri or creating the cache file reports false with no
            // toast.
            m_listener.onResult(false);
        }
    }
}
