/*
 * Builds a gzip-compressed XML export of the chosen tracks and uploads it to a web service in
 * chunks, on an AsyncTask with a cancellable progress dialog. onPreExecute reads the device id,
 * opens the DatabaseHelper and shows the dialog. doInBackground logs in, syncs cars, drivers and
 * customers, writes the file, uploads it, then deletes or marks the exported tracks. onPostExecute
 * or onCancelled closes the database and reports the outcome. Results pass back mostly through
 * fields (errMsg, trackIds, exportFile, cnt); the return value is non-null only when the car sync
 * yields a restriction.
 */
package sk.caldatec.wsutils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.text.format.DateFormat;
import android.text.method.LinkMovementMethod;
import android.util.Base64;
import android.util.Base64OutputStream;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.nio.charset.Charset;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.zip.GZIPOutputStream;

import sk.caldatec.tracker.R;
import sk.caldatec.utils.CarSyncRestriction;
import sk.caldatec.utils.DatabaseHelper;
import sk.caldatec.utils.GlobalUtils;
import sk.caldatec.utils.Params;

public class ExportTask extends AsyncTask<Long, Integer, CarSyncRestriction> {
    /**
     * Indexed by the first value passed to publishProgress: 0 while the file is written, 1 while
     * it is uploaded.
     */
    protected final int[] PROGRESS_STATUSES = new int[] {
        R.string.tracklist_export_file, R.string.tracklist_export_transfer
    };
    
    /**
     * Used both as a plain Context and, in onPostExecute, cast to Activity, so callers must pass
     * an Activity.
     */
    protected Context ctx;
    protected ProgressDialog dlg;
    /**
     * Total for the current progress phase: the number of exported rows while writing, then the
     * file length in bytes while uploading; onProgressUpdate divides by it.
     */
    protected int cnt;
    protected Cursor tracks;
    /**
     * Maps track id to a selected flag; after a successful export the selected entries are removed
     * from it.
     */
    protected Hashtable<Long, Boolean> selectionMap;
    /**
     * The track ids given to execute, kept so onPostExecute can hand them to processCorrection.
     */
    protected Long[] trackIds;
    protected String phoneId;
    protected File exportDir;
    protected File exportFile;
    /**
     * Set on any failure; a null value after doInBackground, with a null result, means the export
     * succeeded.
     */
    private String errMsg;
    private DatabaseHelper db;
    /**
     * True only for the single-argument constructor; it suppresses photo data and the deletion of
     * exported tracks.
     */
    private boolean fastExport;
    private HttpSessionTransportSE transport;
    /**
     * Server-side id of the current upload, needed to send chunks and to cancel the upload.
     */
    private String uploadId;
    private long uploadTime;
    private int uploadSpeed;

    /**
     * Used when there is no list cursor or selection to refresh afterwards; the export then omits
     * photos and only marks tracks as exported.
     */
    public ExportTask(Context c) {
        ctx = c;
        cnt = 0;
        fastExport = true;
        tracks = null;
        selectionMap = null;
        transport = null;
        uploadId = null;
    }
    
    /**
     * Used from a track list: the cursor is requeried and selected entries are cleared after a
     * successful export.
     */
    public ExportTask(Context c, Cursor tracks, Hashtable<Long, Boolean> map) {
        ctx = c;
        cnt = 0;
        fastExport = false;
        this.tracks = tracks;
        selectionMap = map;
    }

    @Override
    protected void onPreExecute() {
        // The device id is read on the UI thread before the work starts and is sent in the sync
        // calls and the file header.
        TelephonyManager ti = (TelephonyManager)ctx.getSystemService(Activity.TELEPHONY_SERVICE);
        phoneId = ti.getDeviceId();
        // The database opened here is closed only in onCancelled or onPostExecute, so exactly one
        // of them must run after each execution.
        db = new DatabaseHelper(ctx);
        
        dlg = new ProgressDialog(ctx);
        dlg.setTitle(R.string.titleExport);
        dlg.setMessage(ctx.getString(R.string.task_wait_please));
        dlg.setIcon(android.R.drawable.ic_dialog_info);
        dlg.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // Stays indeterminate until onProgressUpdate receives a positive count.
        dlg.setIndeterminate(true);
        dlg.setMax(100);
        dlg.setProgress(0);
        dlg.setButton(ProgressDialog.BUTTON_NEGATIVE, ctx.getText(R.string.btnCancel),
                new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        // Both the Cancel button and back-key dismissal end here; cancel(true) sets the flag that
        // doInBackground polls between steps and makes onCancelled run instead of onPostExecute.
        dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                cancel(true);
            }
        });
        dlg.show();
    }

    /**
     * Runs the whole export in four stages: login and sync, file writing, upload, then database
     * cleanup. Any stage that fails sets errMsg and returns null. External storage must be
     * mounted, and params must hold at least one id, because the id list is trimmed of its
     * trailing comma without checking length.
     */
    @Override
    protected CarSyncRestriction doInBackground(Long... params) {
        trackIds = params;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            // naplnenie auta a vodica
            String wskey, email;
            long lastId;
            Date lastSync;
            CarSyncRestriction carSyncRestr;

            // Taken before the web calls so the header timestamp and the check value computed from
            // it match.
            long exportTimeStamp = System.currentTimeMillis();
            try {
                email = db.getCurrLoginEmail();
                String password = db.getCurrLoginPwdHash();
                // Missing stored credentials are reported like a server rejection, so the user
                // sees the wrong-credentials message.
                if (email == null || password == null) throw new WSClientAuthException(ctx.getString(R.string.testauth_wrong_credentials));
                wskey = GlobalUtils.getWSKey(email, password);
                // The stored login id must parse as a long; otherwise the NumberFormatException
                // falls into the catch below and becomes the error text.
                lastId = Long.parseLong(db.getParamVal(Params.PARAM_CURR_LOGIN_ID));
                lastSync = Params.getLastSync(db);
                
                transport = new HttpSessionTransportSE("https://tracker.vendor.example/tracker_test/import/importsession.asmx", Params.WS_TIMEOUT);
                PackageInfo pInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
                int version = pInfo.versionCode;
                // The app version code is sent so the server can refuse unsupported versions.
                int authResult = WSHttpClient.testCredentialsWithParams(transport, email, password, db, version);
                if (authResult < 0) {
                    String msg = null;
                    // Only these four negative codes stop the export; any other negative code
                    // leaves msg null and the export continues.
                    switch (authResult) {
                        case TestAuthTask.RESULT_AUTH_VERSION_NOT_SUPPORTED: msg = ctx.getString(R.string.testauth_wrong_version); break;
                        case TestAuthTask.RESULT_AUTH_NOT_ACTIVATED: msg = ctx.getString(R.string.testauth_not_activated); break;
                        case TestAuthTask.RESULT_AUTH_ERROR: msg = ctx.getString(R.string.testauth_error); break;
                        case TestAuthTask.RESULT_AUTH_DENIED: msg = ctx.getString(R.string.testauth_wrong_credentials); break;
                        default: break;
                    }
                    if (msg != null) throw new WSClientAuthException(msg);
                }
                // Cancellation is polled between every remote step, because a running web call
                // cannot be interrupted here.
                if (isCancelled()) return null;
                // All sync calls below share this one transport; each set of local uids is updated
                // before its matching sync.
                transport = new HttpSessionTransportSE("https://tracker.vendor.example/tracker_test/import/synch.asmx", Params.WS_TIMEOUT);
                WSHttpClient.updateCarUids(transport, db, lastId, email, wskey, phoneId);
                carSyncRestr = WSHttpClient.syncCars(transport, db, lastId, email, wskey, lastSync, trackIds);
                // A non-null restriction ends the task at once with no file written; onPostExecute
                // hands it to processCorrection.
                if (carSyncRestr != null) return carSyncRestr;
                if (isCancelled()) return null;
                WSHttpClient.updateDriverUids(transport, db, lastId, email, wskey, phoneId);
                if (isCancelled()) return null;
                WSHttpClient.syncDrivers(transport, db, lastId, email, wskey, lastSync, trackIds);
                if (isCancelled()) return null;
                WSHttpClient.updateCustomerUids(transport, db, lastId, email, wskey, phoneId);
                if (isCancelled()) return null;
                WSHttpClient.syncCustomers(transport, db, lastId, email, wskey, lastSync, trackIds);
            }
            catch (Exception ex) {
                ex.printStackTrace();
                // Authentication failures keep their readable message; every other exception is
                // prefixed with its class name, e.g. "class java.io.IOException: timeout".
                errMsg = ex.getClass().equals(WSClientAuthException.class) ? ex.getMessage() : ex.getClass().toString() + ": " + ex.getMessage();
                return null;
            }
            
            // mkdirs failure is not checked; opening the FileOutputStream below would then throw
            // and become errMsg.
            exportDir = new File(Environment.getExternalStorageDirectory().getPath() + "/EMISTracker/export");
            if (!exportDir.exists()) exportDir.mkdirs();
            String fileName = "export_" + DateFormat.format(Params.EXPORT_FILE_DATE_FORMAT, System.currentTimeMillis()) + ".gz";
            String path = exportDir.getAbsolutePath() + "/" + fileName;
            exportFile = new File(path);
            
            // Joins the ids into a SQL-style list: ids 5, 7 and 9 give "5,7,9," and the trailing
            // comma is then removed, leaving "5,7,9".
            StringBuilder ids = new StringBuilder(params.length * 3);
            for (long trackId : params) {
                ids.append(trackId + ",");
            }
            ids.deleteCharAt(ids.length() - 1);
            String sids = ids.toString();
            Cursor tracks = null;
            FileOutputStream fos = null;
            GZIPOutputStream gos = null;
            FileInputStream fis = null;
            byte[] chunk = new byte[Params.PARAM_CHUNK_SIZE]; // zarovnat na 3
            long prevTrackId = -1;
            DecimalFormat dfPos, dfStd;
            int progress = 0;
            // Both settings are read once; deletion after upload needs exportPhoto on as well, so
            // tracks are never deleted from an export without photos.
            boolean exportPhoto = Params.getExportPhoto(db);
            boolean deleteExported = Params.getDeleteExported(db);
            try {
                tracks = db.getExportTracks(sids);
                fos = new FileOutputStream(exportFile);
                gos = new GZIPOutputStream(fos);
                // Every fragment is encoded as UTF-8 bytes and written straight to the gzip
                // stream, so the XML is never held whole in memory.
                gos.write("<?xml version=\"1.0\" encoding=\"utf-8\"?><tracks>".getBytes(Charset.forName("UTF-8")));
                // The email is XML-escaped; phoneId and the check value are inserted as they are.
                gos.write(String.format("<header imei=\"%s\" email=\"%s\" timestamp=\"%d\" check=\"%s\"/>",
                        phoneId, GlobalUtils.escapeXml(email), exportTimeStamp, db.getExportCheck(sids, exportTimeStamp))
                        .getBytes(Charset.forName("UTF-8")));
                int colTrackId = tracks.getColumnIndex("track_id");
                int colDist = tracks.getColumnIndex("distance");
                int colPosId = tracks.getColumnIndex("pos_id");
                int colPosUid = tracks.getColumnIndex("pos_uid");
                int colPosLat = tracks.getColumnIndex("pos_lat");
                int colPosLong = tracks.getColumnIndex("pos_long");
                int colPosAlt = tracks.getColumnIndex("pos_alt");
                int colStartLat = tracks.getColumnIndex("start_lat");
                int colStartLong = tracks.getColumnIndex("start_long");
                int colStartAlt = tracks.getColumnIndex("start_alt");
                int colStartTime = tracks.getColumnIndex("start_time");
                int colEndLat = tracks.getColumnIndex("end_lat");
                int colEndLong = tracks.getColumnIndex("end_long");
                int colEndAlt = tracks.getColumnIndex("end_alt");
                int colEndTime = tracks.getColumnIndex("end_time");
                int colPosTime = tracks.getColumnIndex("pos_time");
                int colPosActivity = tracks.getColumnIndex("pos_activity");
                int colPosNote = tracks.getColumnIndex("pos_note");
                int colPosPicPath = tracks.getColumnIndex("pos_pic_path");
                int colPosDist = tracks.getColumnIndex("pos_dist");
                int colPosSpeed = tracks.getColumnIndex("pos_speed");
                int colTrackType = tracks.getColumnIndex("track_type");
                
                // The decimal separator is forced to a point so locales that use a comma still
                // produce parseable XML numbers; coordinates keep up to six decimals, e.g.
                // 48.1486, and other values up to two.
                DecimalFormatSymbols ds = new DecimalFormatSymbols(Locale.getDefault());
                ds.setDecimalSeparator('.');
                dfPos = new DecimalFormat("0.######", ds);
                dfStd = new DecimalFormat("0.##", ds);
                
                // One row is returned per position, so cnt counts positions, not tracks.
                cnt = tracks.getCount();
                
                // Rows of one track must be consecutive: a new track element opens whenever
                // track_id differs from the previous row's.
                while (tracks.moveToNext()) {
                    if (isCancelled()) return null;
                    long trackId = tracks.getLong(colTrackId);
                    // prevTrackId starts at -1, so the first row always opens a track, and track
                    // ids are assumed positive.
                    if (trackId != prevTrackId) {
                        // Closes the previous track before the next one opens; the last track is
                        // closed after the loop.
                        if (prevTrackId > 0) gos.write("</positions></track>".getBytes(Charset.forName("UTF-8")));
                        // The distance column is divided by 1000 before formatting, e.g. 12340
                        // becomes "12.34".
                        gos.write(String.format("<track uid=\"%s\" distance=\"%s\" TrackType=\"%d\">",
                                db.getTrackUid(trackId, tracks.getLong(colStartTime)),
                                dfStd.format(tracks.getFloat(colDist) / 1000f),
                                tracks.getInt(colTrackType)).getBytes(Charset.forName("UTF-8")));
                        // The helper writes its own driver, car and customer elements into the
                        // same gzip stream, between the track tag and its start element.
                        db.exportDriverCar(trackId, gos);
                        db.exportCustomer(trackId, gos);
                        // Latitude, longitude and altitude attributes are left out when their
                        // column is NULL; the timestamp is always written.
                        gos.write(String.format("<start%s%s%s timestamp=\"%s\"/>",
                                tracks.isNull(colStartLat) ? "" : " latitude=\"" + dfPos.format(tracks.getDouble(colStartLat)) + "\"",
                                tracks.isNull(colStartLong) ? "" : " longitude=\"" + dfPos.format(tracks.getDouble(colStartLong)) + "\"",
                                tracks.isNull(colStartAlt) ? "" : " altitude=\"" + dfStd.format(tracks.getDouble(colStartAlt)) + "\"",
                                DateFormat.format(Params.EXPORT_DATE_FORMAT, tracks.getLong(colStartTime)))
                                .getBytes(Charset.forName("UTF-8")));
                        gos.write(String.format("<end%s%s%s timestamp=\"%s\"/>",
                                tracks.isNull(colEndLat) ? "" : " latitude=\"" + dfPos.format(tracks.getDouble(colEndLat)) + "\"",
                                tracks.isNull(colEndLong) ? "" : " longitude=\"" + dfPos.format(tracks.getDouble(colEndLong)) + "\"",
                                tracks.isNull(colEndAlt) ? "" : " altitude=\"" + dfStd.format(tracks.getDouble(colEndAlt)) + "\"",
                                DateFormat.format(Params.EXPORT_DATE_FORMAT, tracks.getLong(colEndTime)))
                                .getBytes(Charset.forName("UTF-8")));
                        gos.write("<positions>".getBytes(Charset.forName("UTF-8")));
                        prevTrackId = trackId;
                    }
                    // The position uid is written without escaping; optional attributes follow the
                    // same NULL-means-absent rule as the start and end elements.
                    gos.write(String.format("<position uid=\"%s\"%s%s%s timestamp=\"%s\"%s%s>",
                            tracks.getString(colPosUid),
                            tracks.isNull(colPosLat) ? "" : " latitude=\"" + dfPos.format(tracks.getDouble(colPosLat)) + "\"",
                            tracks.isNull(colPosLong) ? "" : " longitude=\"" + dfPos.format(tracks.getDouble(colPosLong)) + "\"",
                            tracks.isNull(colPosAlt) ? "" : " altitude=\"" + dfStd.format(tracks.getDouble(colPosAlt)) + "\"",
                            DateFormat.format(Params.EXPORT_DATE_FORMAT, tracks.getLong(colPosTime)),
                            tracks.isNull(colPosSpeed) ? "" : " speed=\"" + dfStd.format(tracks.getDouble(colPosSpeed)) + "\"",
                            tracks.isNull(colPosDist) ? "" : " distance=\"" + dfStd.format(tracks.getDouble(colPosDist)) + "\"")
                            .getBytes(Charset.forName("UTF-8")));
                    String activity = tracks.getString(colPosActivity);
                    // Activity and note text are XML-escaped because they hold free user input.
                    if (activity != null)
                        gos.write(String.format("<activity>%s</activity>", GlobalUtils.escapeXml(activity))
                                .getBytes(Charset.forName("UTF-8")));
                    String note = tracks.getString(colPosNote);
                    if (note != null)
                        gos.write(String.format("<note>%s</note>", GlobalUtils.escapeXml(note))
                                .getBytes(Charset.forName("UTF-8")));
                    long posId = tracks.getLong(colPosId);
                    // A second cursor fetches the position's name/type/value triples; it is closed
                    // in the finally even if a write fails, and no values element is written when
                    // it is empty.
                    Cursor values = db.getPosValues(posId);
                    try {
                        if (values.moveToFirst()) {
                            gos.write("<values>".getBytes(Charset.forName("UTF-8")));
                            do {
                                gos.write(String.format("<value name=\"%s\" type=\"%s\">%s</value>",
                                        GlobalUtils.escapeXml(values.getString(values.getColumnIndex(DatabaseHelper.POS_VALUE_COL_NAME))),
                                        GlobalUtils.escapeXml(values.getString(values.getColumnIndex(DatabaseHelper.POS_VALUE_COL_TYPE))),
                                        GlobalUtils.escapeXml(values.getString(values.getColumnIndex(DatabaseHelper.POS_VALUE_COL_VALUE))))
                                        .getBytes(Charset.forName("UTF-8")));
                            }
                            while (values.moveToNext());
                            gos.write("</values>".getBytes(Charset.forName("UTF-8")));
                        }
                    }
                    finally {
                        values.close();
                    }
                    String picPath = tracks.getString(colPosPicPath);
                    // Photos are embedded only when enabled in settings and the task is not a fast
                    // export; a missing or unreadable file leaves the position without a data
                    // element.
                    if (picPath != null && exportPhoto && !fastExport) {
                        File picFile = new File(picPath);
                        if (picFile.exists() && picFile.canRead()) {
                            gos.write("<data><![CDATA[".getBytes(Charset.forName("UTF-8")));
                            fis = new FileInputStream(picFile);
                            int length;
                            // Base64 output uses only letters, digits, plus, slash and equals, so
                            // it can never contain the CDATA terminator; NO_WRAP keeps it on one
                            // line.
                            Base64OutputStream bos = new Base64OutputStream(gos, Base64.NO_CLOSE | Base64.NO_WRAP);
                            // The buffer is reused for every photo of the export.
                            while ((length = fis.read(chunk)) > 0) {
                                bos.write(chunk, 0, length);
                            }
                            // writes the remaining bytes and padding, gos stays open
                            bos.close();
                            gos.write("]]></data>".getBytes(Charset.forName("UTF-8")));
                            fis.close();
                            fis = null;
                        }
                    }
                    gos.write("</position>".getBytes(Charset.forName("UTF-8")));
                    // Posts the count before incrementing it, so the first row posts 0, which
                    // onProgressUpdate ignores; with 200 rows, row 51 posts 50, shown as 25%.
                    publishProgress(0, progress++);
                }
                tracks.close();
                // Closes the last open track only when at least one row was exported; an empty
                // result still yields a valid root element with just the header.
                if (prevTrackId > 0) gos.write("</positions></track>".getBytes(Charset.forName("UTF-8")));
                gos.write("</tracks>".getBytes(Charset.forName("UTF-8")));
            }
            catch (Exception ex) {
                errMsg = ex.getClass().toString() + ": " + ex.getMessage();
                ex.printStackTrace();
                return null;
            }
            finally {
                // The cursor is closed here too when a write or cancellation left the loop early.
                if (tracks != null && !tracks.isClosed()) tracks.close();
                try {
                    if (fis != null) fis.close();
                    // finish writes the gzip trailer; without it the file would not be a complete
                    // gzip stream.
                    if (gos != null) { gos.finish(); gos.close(); }
                    if (fos != null) fos.close();
                }
                catch (Exception ex) {
                    // an unfinished file is not uploaded
                    if (errMsg == null) errMsg = ex.getClass().toString() + ": " + ex.getMessage();
                }
                // An early return on cancellation also passes here, so a partial file is always
                // removed before the upload stage.
                if (errMsg != null || isCancelled()) exportFile.delete();
            }

            FileInputStream uploadStream = null;
            try {
                // The upload stage is skipped when writing failed or the task was cancelled; the
                // finally below still runs.
                if (errMsg != null || isCancelled()) return null;
                // From here cnt holds bytes, so upload progress is the fraction of the file length
                // sent.
                cnt = (int)exportFile.length();
                int sent = 0, length;
                // A negative count switches the dialog back to indeterminate while the upload
                // session is being opened.
                publishProgress(1, -1);
                uploadStream = new FileInputStream(exportFile);
                // A process-wide cookie store is installed so the session cookie from beginUpload
                // is kept for the chunk calls.
                CookieHandler.setDefault(new CookieManager(null, CookiePolicy.ACCEPT_ALL));
                transport = new HttpSessionTransportSE("https://tracker.vendor.example/tracker_test/import/importsession.asmx", Params.WS_TIMEOUT);
                // A fresh transport is used for the upload session; its session id is read for
                // every chunk.
                uploadId = WSHttpClient.beginUpload(ctx, transport, email, exportFile.getName(), wskey);
                chunk = new byte[Params.WS_BUFFER_SIZE];
                uploadTime = System.currentTimeMillis();
                // Each read sends one chunk of up to WS_BUFFER_SIZE bytes; cancellation is checked
                // before and after trimming, and also tells the server to drop the upload.
                while ((length = uploadStream.read(chunk)) > 0) {
                    if (isCancelled(transport, uploadId)) return null;
                    // A short read, normally the last one, is copied into an exactly sized array
                    // so processChunk receives no stale bytes from the previous chunk.
                    if (length != chunk.length) {
                        byte[] tmp = new byte[length];
                        System.arraycopy(chunk, 0, tmp, 0, tmp.length);
                        chunk = tmp;
                    }
                    if (isCancelled(transport, uploadId)) return null;
                    // Chunks go through the static client with the session id instead of the
                    // transport object.
                    WSHttpClient.processChunk(ctx, uploadId, chunk, transport.getSessId().getValue());
                    sent += chunk.length;
                    publishProgress(1, sent);
                }
                uploadTime = System.currentTimeMillis() - uploadTime;
                // uploadTime now holds the elapsed milliseconds for the chunk loop only, excluding
                // beginUpload and finishUpload.
                WSHttpClient.finishUpload(ctx, transport, uploadId);
                // Tracks are deleted only after the server has confirmed the whole upload;
                // otherwise they are only flagged as exported, so a failure before this point
                // changes no tracks.
                if (deleteExported && exportPhoto && !fastExport) {
                    if (!db.deleteTracks(sids)) {
                        throw new Exception(ctx.getString(R.string.tracklist_finish_delete));
                    }
                }
                else {
                    if (!db.setTracksExported(sids)) {
                        throw new Exception(ctx.getString(R.string.tracklist_finish_mark_exported));
                    }
                }
            }
            catch (Exception ex) {
                // A failed upload or cleanup keeps the same error text rules as the login stage.
                exportFile.delete();
                ex.printStackTrace();
                errMsg = ex.getClass().equals(WSClientAuthException.class) ? ex.getMessage() : ex.getClass().toString() + ": " + ex.getMessage();
            }
            finally {
                if (uploadStream != null) {
                    try { uploadStream.close(); } catch (Exception ex) {}
                }
                // Speed is KB per second: a 1,048,576-byte file sent in 4000 ms gives 1048576 / 4
                // / 1024 = 256.
                uploadSpeed = (int)Math.round((double)exportFile.length() / ((double)uploadTime / 1000.0d) / 1024.0d);
                // The export file is only temporary: it is removed after the upload whether the
                // upload succeeded or not.
                exportFile.delete();
            }
        }
        else {
            // Without mounted external storage nothing is synced or written.
            errMsg = ctx.getResources().getString(R.string.export_no_sd_card);
            return null;
        }

        // Reaching this return with errMsg still null means the export succeeded.
        return null;
    }
    
    /**
     * Checks the task's cancel flag; when it is set and an upload is open, it also asks the server
     * to cancel that upload. Any error from that request is ignored, so the local cancel always
     * goes ahead.
     */
    private boolean isCancelled(HttpSessionTransportSE transport, String uploadId) {
        boolean cancelled = isCancelled();
        if (cancelled && uploadId != null && transport != null) {
            try { WSHttpClient.cancelUpload(ctx, transport, uploadId); } catch (Exception ex) {}
        }
        return cancelled;
    }
    
    /**
     * Runs instead of onPostExecute after cancel; it leaves the progress dialog alone, since a
     * user cancel has already closed it.
     */
    @Override
    protected void onCancelled(CarSyncRestriction params) {
        db.close();
        GlobalUtils.messageBox(ctx, R.string.titleExport, R.string.export_interrupted, android.R.drawable.ic_dialog_alert);
    }

    /**
     * progress[0] picks the status text and progress[1] is the count; a negative count resets to
     * indeterminate, and zero counts or a zero cnt leave the bar unchanged.
     */
    @Override
    protected void onProgressUpdate(Integer... progress) {
        if (dlg != null && dlg.isShowing()) {
            dlg.setMessage(ctx.getString(PROGRESS_STATUSES[progress[0]]));
            if (progress[1] < 0) {
                dlg.setProgress(0);
                dlg.setIndeterminate(true);
            }
            else if (cnt != 0 && progress[1] != 0) {
                dlg.setIndeterminate(false);
                // Percentage of the phase total, e.g. 65,536 of 262,144 bytes sent gives 25.
                int pr = Math.round((float)progress[1] / (float)cnt * 100f);
                dlg.setProgress(pr);
            }
        }
    }

    /**
     * Decides the outcome in order: a sync restriction first, then an error message, otherwise the
     * completion dialog with the portal link.
     */
    @Override
    protected void onPostExecute(CarSyncRestriction result) {
        try { if (dlg != null && dlg.isShowing()) dlg.dismiss(); } catch (Exception ex) {}
        db.close();
        // processCorrection receives the ids, list cursor and selection, which are null for the
        // single-argument constructor.
        if (result != null) {
            result.processCorrection(trackIds, tracks, selectionMap);
        }
        else {
            if (errMsg != null) {
                GlobalUtils.messageBox(ctx, ctx.getString(R.string.titleExport), errMsg, android.R.drawable.ic_dialog_alert);
            }
            else {
                // Only this success branch needs ctx to be an Activity, for the dialog, the layout
                // lookup and the clipboard.
                final Activity activity = (Activity)ctx;
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(R.string.titleExport);
                builder.setIcon(android.R.drawable.ic_dialog_info);
                LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View layout = inflater.inflate(R.layout.dlg_portal_info, (ViewGroup)activity.findViewById(R.id.layout_portal_info));
                TextView ctrlMsg = (TextView)layout.findViewById(R.id.ctrlMsg);
                ctrlMsg.setText(R.string.tracklist_export_completed);
                TextView ctrlLink = (TextView)layout.findViewById(R.id.ctrlLink);
                ctrlLink.setMovementMethod(LinkMovementMethod.getInstance());
                // A long press on the link offers a single menu item that copies the portal
                // address to the clipboard.
                ctrlLink.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
                    @Override
                    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                        menu.add(0, v.getId(), 0, R.string.menuContextCopyUrl);
                        menu.getItem(0).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                            @SuppressLint({ "ServiceCast", "NewApi" })
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                                // API 11 added ClipboardManager in android.content; older devices
                                // use the text-only android.text variant.
                                if (Build.VERSION.SDK_INT >= 11) {
                                    ClipboardManager clipboard = (ClipboardManager)activity.getSystemService(Activity.CLIPBOARD_SERVICE);
                                    ClipData clip = ClipData.newPlainText("Tracker Portal URL", "http://tracker.vendor.example/tracker");
                                    clipboard.setPrimaryClip(clip);
                                }
                                else {
                                    android.text.ClipboardManager clipboard = (android.text.ClipboardManager)activity.getSystemService(Activity.CLIPBOARD_SERVICE);
                                    clipboard.setText("http://tracker.vendor.example/tracker");
                                }
                                return true;
                            }
                        });
                    }
                });
                CheckBox ctrlDontShow = (CheckBox)layout.findViewById(R.id.ctrlDontShowPortalInfo);
                // The same layout is shared with another portal-info dialog; here the "don't show
                // again" option is hidden.
                ctrlDontShow.setVisibility(View.GONE);
                builder.setView(layout);
                builder.setPositiveButton(R.string.btnOk, null);
                AlertDialog dlg = builder.create();
                dlg.show();

                // zmazat riadky co boli sucastou
                if (selectionMap != null) {
                    // Keys are collected first and removed afterwards, because removing from the
                    // Hashtable while iterating its key set would break the iteration.
                    List<Long> rowsToDelete = new ArrayList<Long>(selectionMap.size());
                    for (long key : selectionMap.keySet()) if (selectionMap.get(key)) rowsToDelete.add(key);
                    for (long key : rowsToDelete) selectionMap.remove(key);
                }
                // Requery refreshes the list cursor so exported or deleted tracks show their new
                // state.
                if (tracks != null) tracks.requery();
            }
        }
    }
}
