/*
 * Runs a queued list of HTTP downloads and multipart uploads one after another on a background
 * thread, and reports progress through an optional Android Handler. Callers queue FileRecord
 * entries with the add methods, call startFileTrans, and then block in waitFinish or listen for
 * FileTransMessage codes. The worker FileTransRun walks mFileList in order and hands each record
 * to downloadFile or uploadFile. Those methods update shared fields that the getters read from
 * other threads: the current record, the finished count, the percent progress and a per-second
 * byte ring. A failed record stops the batch unless it is marked to continue, and the
 * BeforeFinishedEvent callback runs on the worker just before the final success or failure
 * message.
 */
package com.bravilor.cordova;

import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.concurrent.TimeoutException;

public class HttpFileTranser
{
    /**
     * Called on the worker thread just before the final MSG_TRANS_SUCEESS or MSG_TRANS_FAILED is
     * sent; the argument is the batch result.
     */
    public interface BeforeFinishedEvent
    {
        void doAction(boolean transResult);
    }

    /**
     * Codes are sent with sendEmptyMessage, so no data travels with them and receivers must read
     * progress through the getters.
     */
    public static class FileTransMessage
    {
        public static final int MSG_TRANS_FILE_CHANGE = 1;
        public static final int MSG_TRANS_FILE_POS_CHANGE = 2;
        public static final int MSG_TRANS_SUCEESS = 3;
        public static final int MSG_TRANS_FAILED = 4;
        public static final int MSG_TRANS_FILE_SUCEESS = 5;
        public static final int MSG_TRANS_FILE_FAILED = 6;
        public static final int MSG_TRANS_BEFORE_FINISHED = 7;
    }

    /**
     * One queued transfer; as a non-static inner class it needs an HttpFileTranser instance, and
     * every setter returns this so settings can be chained after an add call.
     */
    public class FileRecord
    {
        /**
         * Index of this record in mFileList, assigned by addFileRecord.
         */
        private long pos;
        private String fileUrl;
        private String fileLocalPath;
        /**
         * HTTP status of the last download attempt; stays -1 when no status was read, and is
         * compared with 404 to decide whether fileRemoteNotFoundContinue lets the batch go on.
         */
        private int respondCode = -1;
        private boolean isUpload = false;
        private String tag = "";
        private boolean failedContinue = false;
        private boolean fileRemoteNotFoundContinue = false;
        private long sleepMSAfterTrans = 0;
        /**
         * -1 means the transfer object's mConnectTimeout is used; readTimeout works the same way
         * with mReadTimeout.
         */
        private int connectTimeout = -1;
        private int readTimeout = -1;
        /**
         * When set, downloaded bytes go to this stream instead of a file at fileLocalPath; the
         * stream is written here but never closed.
         */
        private OutputStream downToStream = null;
        /**
         * Skips the network: the record counts as downloaded, and the local file is only copied
         * into downToStream if that is set.
         */
        private boolean successDirect = false;

        /**
         * The path is URL-encoded as UTF-8 and appended to url; for example "a b/c" becomes
         * "a+b%2Fc", because URLEncoder encodes '/' and turns spaces into '+'.
         */
        FileRecord(String url, String path, String fileSavePath, String tag, boolean failedContinue, long sleepMSAfterTrans, boolean isUpload)
        {
            this.fileUrl = url;
            try
            {
                fileUrl += URLEncoder.encode(path, "UTF-8");
            } catch (UnsupportedEncodingException e)
            {
                // UTF-8 is a charset every Java platform must support, so this raw append is only
                // a fallback.
                fileUrl += path;
            }

            this.fileLocalPath = fileSavePath;
            this.tag = tag;
            this.failedContinue = failedContinue;
            this.sleepMSAfterTrans = sleepMSAfterTrans;
            this.isUpload = isUpload;
        }

        FileRecord(String url, String path, String fileSavePath)
        {
            this(url, path, fileSavePath, "", false, 0, false);
        }

        public String getFileUrl()
        {
            return fileUrl;
        }

        public FileRecord setFileUrl(String value)
        {
            this.fileUrl = value;
            return this;
        }

        public String getFileLocalPath()
        {
            return fileLocalPath;
        }

        public FileRecord setFileLocalPath(String value)
        {
            this.fileLocalPath = value;
            return this;
        }

        public String getTag()
        {
            return tag;
        }

        public FileRecord setTag(String value)
        {
            this.tag = value;
            return this;
        }

        public long getSleepMSAfterTrans()
        {
            return sleepMSAfterTrans;
        }

        public FileRecord setSleepMSAfterTrans(long value)
        {
            sleepMSAfterTrans = value;
            return this;
        }

        public boolean isUpload()
        {
            return isUpload;
        }

        public FileRecord setIsUpload(boolean mIsUpload)
        {
            this.isUpload = mIsUpload;
            return this;
        }

        public long getPos()
        {
            return this.pos;
        }

        public int getConnectTimeout(int timeoutMS)
        {
            return this.connectTimeout;
        }

        public FileRecord setConnectTimeout(int timeoutMS)
        {
            this.connectTimeout = timeoutMS;
            return this;
        }

        public int getReadTimeout()
        {
            return this.readTimeout;
        }

        public FileRecord setReadTimeout(int timeoutMS)
        {
            this.readTimeout = timeoutMS;
            return this;
        }

        public OutputStream getDownToStream()
        {
            return this.downToStream;
        }

        public FileRecord setDownToStream(OutputStream stream)
        {
            this.downToStream = stream;
            return this;
        }

        public boolean isFailedContinue()
        {
            return failedContinue;
        }

        public FileRecord setFailedContinue(boolean value)
        {
            failedContinue = value;
            return this;
        }

        public boolean isRemoteNoFileContinue()
        {
            return fileRemoteNotFoundContinue;
        }

        public FileRecord setRemoteNoFileContinue(boolean value)
        {
            fileRemoteNotFoundContinue = value;
            return this;
        }

        public boolean isSuccessDirect()
        {
            return successDirect;
        }

        public FileRecord setSuccessDirect(boolean value)
        {
            successDirect = value;
            return this;
        }
    }

    /**
     * May be null, in which case every message send is skipped.
     */
    private Handler mHandler;

    /**
     * Record being processed; run() clears it, and downloadFile or uploadFile then set it to their
     * record.
     */
    private FileRecord mLastFileRecord;
    private long mSleepMSBeforeStart;
    /**
     * Records finished in the current run, counting failed ones too.
     */
    private int mFileCountPos = 0;
    /**
     * Byte length of the current file; for downloads it can be -1 when the server sends no length.
     */
    private long mCurrentFileLen = 0;
    /**
     * Holds a percentage from 0 to 100 for the current file, not a byte offset.
     */
    private long mCurrentFilePos = 0;
    private boolean mCanceled = false;
    /**
     * True while no run is active; startFileTrans clears it and the worker sets it at the end, and
     * waitFinish checks it both before and after waiting.
     */
    private boolean mTransOver = true;
    private boolean mTransSuccess = false;

    private int mConnectTimeout = 10 * 1000;
    private int mReadTimeout = 20 * 1000;

    /**
     * One 4096-byte buffer, allocated by startFileTrans and shared by downloads and uploads, so
     * two runs must not be active at the same time.
     */
    private byte[] mIOBuf = null;

    ArrayList<FileRecord> mFileList;
    private Thread mTransThread;

    private BeforeFinishedEvent mBeforeFinishedEvent = null;

    // bytes transferred per second, kept as a ring over the last mRateCacheSec seconds
    private final int mRateCacheSec = 6;
    /**
     * Slot of mRateSecBytes that is currently being filled.
     */
    private int mRateSecIndex = 0;
    private int[] mRateSecBytes = null;
    /**
     * Uptime in milliseconds, from SystemClock.uptimeMillis, of the last slot switch.
     */
    private long mRateLastSwicthSec = 0;

    public HttpFileTranser()
    {
        this(null);
    }

    public HttpFileTranser(Handler handler)
    {
        this(handler, 0);
    }

    /**
     * SleepMSBeforeStart delays the worker before it handles its first record.
     */
    public HttpFileTranser(Handler handler, long SleepMSBeforeStart)
    {
        mHandler = handler;
        mSleepMSBeforeStart = SleepMSBeforeStart;
        mFileList = new ArrayList<FileRecord>();
    }

    /**
     * Used only by records whose own timeout is -1, and only for connections opened after the
     * call.
     */
    public void setConnectTimeout(int connectTimeout)
    {
        mConnectTimeout = connectTimeout;
    }

    public void setReadTimeout(int readTimeout)
    {
        mReadTimeout = readTimeout;
    }

    public void setHandler(Handler handler)
    {
        mHandler = handler;
    }

    public void setSleepMSBeforeStart(long SleepMSBeforeStart)
    {
        mSleepMSBeforeStart = SleepMSBeforeStart;
    }

    /**
     * Averages the non-zero finished slots; for example, slots [0, 5000, 7000, 0, 3000, 9000] with
     * current index 5 skip slot 5 and the zeros and give (5000+7000+3000)/3 = 5000. Returns 0
     * before the first start, because the array is still null.
     */
    public int getTransRate()
    {
        int iRet = 0;
        int nCount = 0;
        int nCur = mRateSecIndex;
        if (mRateSecBytes != null)
        {
            // average over the completed seconds, skipping the one still being filled
            for (int i = 0; i < mRateCacheSec; i++)
            {
                if (i != nCur && mRateSecBytes[i] > 0)
                {
                    nCount++;
                    iRet += mRateSecBytes[i];
                }
            }
        }
        // If only the current slot holds bytes, its partial count is returned as is.
        if (nCount > 0)
            iRet = iRet / nCount;
        else if (mRateSecBytes != null)
            iRet = mRateSecBytes[nCur];

        return iRet;
    }

    /**
     * Examples: 1536 gives "1 KBytes/秒" through integer division, and 3000000 gives 2.861 MB,
     * which times 100 rounds to 286 and is shown as "2.86 MBytes/秒".
     */
    public String getTransRateDesc()
    {
        String sRet = "";
        int n = getTransRate();
        if (n < 1024)
            sRet = n + " Bytes/秒";
        else if (n < 1024 * 1024)
            sRet = n / 1024 + " KBytes/秒";
        else
            sRet = Math.round(n / 1024f / 1024f * 100) / 100f + " MBytes/秒";

        return sRet;
    }

    public void setBeforeFinishedEvent(BeforeFinishedEvent event)
    {
        mBeforeFinishedEvent = event;
    }

    public int getFileCountPos()
    {
        return mFileCountPos;
    }

    public long getCurrentFilePos()
    {
        return mCurrentFilePos;
    }

    public long getCurrentFileLen()
    {
        return mCurrentFileLen;
    }

    public FileRecord getLastFileRecord()
    {
        return mLastFileRecord;
    }

    /**
     * Since addFileRecord takes pos from the list size, numbering starts again at 0 after a clear.
     */
    public void clearFileList()
    {
        mLastFileRecord = null;
        mFileList.clear();
    }

    public int getFileListSize()
    {
        return mFileList.size();
    }

    /**
     * pos always equals the index in mFileList; unlike most add helpers, this one leaves
     * mLastFileRecord alone.
     */
    public FileRecord addFileRecord(FileRecord fileRecord)
    {
        fileRecord.pos = mFileList.size();
        mFileList.add(fileRecord);
        return fileRecord;
    }

    /**
     * mLastFileRecord is set only when it is empty, so before a run getLastFileRecord returns the
     * first record queued this way; the six-argument overloads do not set it.
     */
    public FileRecord addFileDownRecord(String mURL, String mFilePath, String mLocalPath)
    {
        FileRecord r = new FileRecord(mURL, mFilePath, mLocalPath, "", false, 0, false);
        if (this.mLastFileRecord == null)
            this.mLastFileRecord = r;
        return addFileRecord(r);
    }

    public FileRecord addFileDownRecord(String mURL, String mFilePath, String mLocalPath, String mTag)
    {
        FileRecord r = new FileRecord(mURL, mFilePath, mLocalPath, mTag, false, 0, false);
        if (this.mLastFileRecord == null)
            this.mLastFileRecord = r;
        return addFileRecord(r);
    }

    public FileRecord addFileDownRecord(String mURL, String mFilePath, String mLocalPath, String mTag, boolean FailedContinue)
    {
        FileRecord r = new FileRecord(mURL, mFilePath, mLocalPath, mTag, FailedContinue, 0, false);
        if (this.mLastFileRecord == null)
            this.mLastFileRecord = r;
        return addFileRecord(r);
    }

    public FileRecord addFileDownRecord(String mURL, String mFilePath, String mLocalPath, String mTag,
                                        boolean FailedContinue, long SleepMSAfterTrans)
    {
        return addFileRecord(new FileRecord(mURL, mFilePath, mLocalPath, mTag, FailedContinue, SleepMSAfterTrans, false));
    }

    /**
     * For uploads the local file at mLocalPath is posted to mURL.
     */
    public FileRecord addFileUploadRecord(String mURL, String mLocalPath)
    {
        FileRecord r = new FileRecord(mURL, "", mLocalPath, "", false, 0, true);
        if (this.mLastFileRecord == null)
            this.mLastFileRecord = r;
        return addFileRecord(r);
    }

    public FileRecord addFileUploadRecord(String mURL, String mLocalPath, String mTag)
    {
        FileRecord r = new FileRecord(mURL, "", mLocalPath, mTag, false, 0, true);
        if (this.mLastFileRecord == null)
            this.mLastFileRecord = r;
        return addFileRecord(r);
    }

    public FileRecord addFileUploadRecord(String mURL, String mLocalPath, String mTag, boolean FailedContinue)
    {
        FileRecord r = new FileRecord(mURL, "", mLocalPath, mTag, FailedContinue, 0, true);
        if (this.mLastFileRecord == null)
            this.mLastFileRecord = r;
        return addFileRecord(r);
    }

    public FileRecord addFileUploadRecord(String mURL, String mLocalPath, String mTag, boolean FailedContinue,
                                          long SleepMSAfterTrans)
    {
        return addFileRecord(new FileRecord(mURL, "", mLocalPath, mTag, FailedContinue, SleepMSAfterTrans, true));
    }

    /**
     * Each call starts a new worker over the whole current list, which is not emptied afterwards,
     * so a second call transfers every record again.
     */
    public void startFileTrans()
    {
        mTransOver = false;
        mTransSuccess = false;

        // The buffer and the rate ring are allocated once and then reused by later runs.
        if (mIOBuf == null)
            mIOBuf = new byte[4096];

        if (mRateSecBytes == null)
            mRateSecBytes = new int[mRateCacheSec];

        mTransThread = new Thread(new FileTransRun());
        mTransThread.start();
    }

    /**
     * Only sets a flag that the worker checks before each record and after each buffer written, so
     * a connect or read that is blocked runs until its timeout; run() also clears the flag when it
     * starts.
     */
    public void cancelFileTrans()
    {
        mCanceled = true;
    }

    /**
     * Waits with no time limit.
     */
    public boolean waitFinish() throws TimeoutException
    {
        return waitFinish(null);
    }

    /**
     * With a null timeout it waits until notified, with a positive one it waits up to that many
     * milliseconds, and with 0 or less it does not wait at all; if the run is still active
     * afterwards it throws TimeoutException, and otherwise it returns the batch result.
     */
    public boolean waitFinish(Long timeoutMs) throws TimeoutException
    {
        boolean bRet;

        if (mTransOver)
            bRet = mTransSuccess;
        else
        {
            if (mTransThread == null)
                bRet = true;
            else
            {
                if (timeoutMs == null)
                {
                    // mTransOver is checked again inside the monitor of the thread object, the
                    // same monitor run() notifies on, so a run that has already ended is not
                    // waited for.
                    synchronized (mTransThread)
                    {
                        try
                        {
                            if (!mTransOver)
                                mTransThread.wait(0);
                        } catch (InterruptedException e)
                        {
                            e.printStackTrace();
                        }
                    }
                } else if (timeoutMs > 0)
                {
                    synchronized (mTransThread)
                    {
                        try
                        {
                            if (!mTransOver)
                                mTransThread.wait(timeoutMs);
                        } catch (InterruptedException ex)
                        {
                            ex.printStackTrace();
                        }
                    }
                }

                // An interrupt or a wakeup before the run has ended lands here and is reported as
                // TimeoutException.
                if (mTransOver)
                    bRet = mTransSuccess;
                else
                    throw new TimeoutException();
            }
        }
        return bRet;
    }

    /**
     * Worker body that works through the records in list order on the thread made by
     * startFileTrans.
     */
    class FileTransRun implements Runnable
    {
        @Override
        public void run()
        {
            boolean bOk = true;
            // Cancel state, current record and finished count are reset for every run.
            mCanceled = false;
            mLastFileRecord = null;
            mFileCountPos = 0;
            // An interrupt during the start delay is ignored and the transfers begin.
            if (mSleepMSBeforeStart != 0)
            {
                try
                {
                    Thread.sleep(mSleepMSBeforeStart);
                } catch (InterruptedException ex)
                {
                }
            }
            if (mFileList != null)
            {
                for (FileRecord record : mFileList)
                {
                    // Cancel is checked before each record; a record already in progress stops
                    // inside its own copy loop.
                    if (mCanceled)
                    {
                        bOk = false;
                        break;
                    }
                    boolean bRecordOk;
                    // The isUpload flag alone picks the direction.
                    if (record.isUpload)
                        bRecordOk = uploadFile(record);
                    else
                        bRecordOk = downloadFile(record);

                    mFileCountPos++;

                    if (bRecordOk)
                    {
                        Log.d("BUGTEST", "trans a file ok!");
                        if (mHandler != null)
                            mHandler.sendEmptyMessage(FileTransMessage.MSG_TRANS_FILE_SUCEESS);
                    } else
                    {
                        Log.d("BUGTEST", "trans a file failed!");
                        // The batch stops unless failedContinue is set, or
                        // fileRemoteNotFoundContinue is set and the status was 404. Only
                        // downloadFile sets respondCode, so an upload can go on only through
                        // failedContinue. A stop skips both MSG_TRANS_FILE_FAILED and the sleep
                        // for that record.
                        if ((!record.failedContinue)
                                && (!(record.fileRemoteNotFoundContinue && (record.respondCode == 404))))
                        {
                            bOk = false;
                            break;
                        } else
                        {
                            if (mHandler != null)
                                mHandler.sendEmptyMessage(FileTransMessage.MSG_TRANS_FILE_FAILED);
                        }
                    }

                    // The pause after a record applies to successes and to failures that let the
                    // batch go on.
                    if (record.sleepMSAfterTrans != 0)
                    {
                        try
                        {
                            Thread.sleep(record.sleepMSAfterTrans);
                        } catch (InterruptedException ex)
                        {
                        }
                    }
                }
                // MSG_TRANS_BEFORE_FINISHED is sent only when a callback is registered, and
                // doAction runs on the worker, so a slow callback delays the final message and
                // waitFinish.
                if (bOk)
                {
                    if (mBeforeFinishedEvent != null)
                    {
                        if (mHandler != null)
                            mHandler.sendEmptyMessage(FileTransMessage.MSG_TRANS_BEFORE_FINISHED);
                        mBeforeFinishedEvent.doAction(true);
                    }
                    if (mHandler != null)
                        mHandler.sendEmptyMessage(FileTransMessage.MSG_TRANS_SUCEESS);
                } else
                {
                    if (mBeforeFinishedEvent != null)
                    {
                        if (mHandler != null)
                            mHandler.sendEmptyMessage(FileTransMessage.MSG_TRANS_BEFORE_FINISHED);
                        mBeforeFinishedEvent.doAction(false);
                    }
                    if (mHandler != null)
                        mHandler.sendEmptyMessage(FileTransMessage.MSG_TRANS_FAILED);
                }
                // The result is stored before mTransOver is set, so a waiter that sees the run as
                // over reads this result; notifyAll then wakes waitFinish.
                mTransSuccess = bOk;
                mTransOver = true;
                synchronized (mTransThread)
                {
                    mTransThread.notifyAll();
                }
            } else
            {
                if (mHandler != null)
                    mHandler.sendEmptyMessage(FileTransMessage.MSG_TRANS_SUCEESS);
                mTransOver = true;
                mTransSuccess = true;
            }
        }

        /**
         * Returns true when the record counts as received; it also sets respondCode, the current
         * file fields and the rate ring, and removes a partial local file on failure.
         */
        public boolean downloadFile(FileRecord record)
        {
            Log.d("BUGTEST", "down a file:" + record.fileLocalPath + " from " + record.fileUrl);

            if (record.successDirect)
            {
                // the file is already local; only copy it to the target stream if one is set
                File localFile = null;
                mLastFileRecord = record;

                if (mHandler != null)
                    mHandler.sendEmptyMessage(FileTransMessage.MSG_TRANS_FILE_CHANGE);

                mCurrentFilePos = 0;
                mCurrentFileLen = 0;

                // Without a target stream this returns true without opening or checking the local
                // file.
                if (record.downToStream != null)
                {

                    // Progress and rate are not updated here, and mCurrentFileLen stays 0.
                    localFile = new File(record.fileLocalPath);
                    try
                    {
                        long nLen = localFile.length();
                        long nReadTotal = 0;
                        int nRead;

                        InputStream fis = new FileInputStream(localFile);

                        for (; ; )
                        {
                            nRead = fis.read(mIOBuf);

                            if (nRead <= 0)
                                break;

                            nReadTotal += nRead;
                            record.downToStream.write(mIOBuf, 0, nRead);

                            if (mCanceled)
                                break;
                        }

                        fis.close();

                        // True only if the bytes copied equal the length measured before copying,
                        // so a cancel part way through usually gives false.
                        return (nReadTotal == nLen);

                    } catch (java.io.FileNotFoundException ex)
                    {
                        return false;
                    } catch (IOException ex)
                    {
                        return false;
                    }
                }

                return true;
            } else
            {

                mLastFileRecord = record;
                File fileDowning = null;

                mCurrentFilePos = 0;
                if (mHandler != null)
                    mHandler.sendEmptyMessage(FileTransMessage.MSG_TRANS_FILE_CHANGE);

                try
                {
                    URL url = new URL(record.fileUrl);
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();

                    // A per-record timeout that is not -1 overrides the transfer-wide one; the
                    // same applies to the read timeout below.
                    if (record.connectTimeout != -1)
                        conn.setConnectTimeout(record.connectTimeout);
                    else
                        conn.setConnectTimeout(mConnectTimeout);

                    if (record.readTimeout != -1)
                        conn.setReadTimeout(record.readTimeout);
                    else
                        conn.setReadTimeout(mReadTimeout);

                    conn.connect();

                    // getResponseCode also sends the request and reads the status line, so
                    // respondCode is stored even when getInputStream fails below.
                    record.respondCode = conn.getResponseCode();
                    Log.d("BUGTEST", "respond code:" + conn.getResponseCode());

                    // getContentLength is -1 when the server gives no length or the length does
                    // not fit in an int.
                    long length = conn.getContentLength();
                    Log.d("BUGTEST", "length:" + length);

                    mCurrentFileLen = length;

                    // For error statuses (400 and above) HttpURLConnection throws an IOException
                    // here, which the catch below turns into false.
                    InputStream is = conn.getInputStream();

                    // Creates the directory that MiniUtil.filePathExtract gives for the local
                    // path; mkdir creates only the last level, so a missing parent makes the
                    // FileOutputStream fail with IOException.
                    if (record.downToStream == null)
                    {
                        String filePathSave = MiniUtil.filePathExtract(record.fileLocalPath);
                        File dir = new File(filePathSave);
                        if (!dir.exists())
                            dir.mkdir();
                    }

                    FileOutputStream fos = null;
                    if (record.downToStream == null)
                    {
                        // fileDowning stays null for a download to a stream, so a file at the
                        // local path is never deleted on failure.
                        fileDowning = new File(record.fileLocalPath);
                        // Opening the stream truncates any file already at the path.
                        fos = new FileOutputStream(fileDowning);
                    }

                    int nRead;
                    int count = 0;
                    for (; ; )
                    {
                        nRead = is.read(mIOBuf);
                        if (nRead <= 0)
                            break;
                        count += nRead;

                        // Once more than 1000 ms have passed since the last switch, the ring moves
                        // to the next slot and zeroes it; with six slots, index 5 moves to (5+1)%6
                        // = 0. A pause of several seconds still moves only one slot.
                        if ((SystemClock.uptimeMillis() - mRateLastSwicthSec) > 1 * 1000)
                        {
                            mRateSecIndex = (mRateSecIndex + 1) % mRateCacheSec;
                            mRateSecBytes[mRateSecIndex] = 0;

                            mRateLastSwicthSec = SystemClock.uptimeMillis();
                        }

                        mRateSecBytes[mRateSecIndex] += nRead;

                        // progress in percent; it stays 0 when the server sends no length
                        if (length > 0)
                            mCurrentFilePos = (int) ((float) count / length * 100);
                        // A message is posted for every buffer read, even if the percent has not
                        // changed; for example, 2048 of 8192 bytes gives 25.
                        if (mHandler != null)
                            mHandler.sendEmptyMessage(FileTransMessage.MSG_TRANS_FILE_POS_CHANGE);

                        if (record.downToStream != null)
                        {
                            record.downToStream.write(mIOBuf, 0, nRead);
                        } else
                        {
                            if (fos != null)
                                fos.write(mIOBuf, 0, nRead);
                        }

                        // Cancel is checked after the chunk is written; the length check below
                        // then fails unless the length was unknown or the whole body had already
                        // arrived.
                        if (mCanceled)
                            break;
                    }
                    if (fos != null)
                        fos.close();
                    is.close();

                    // A known length must match the bytes received; for example, a cancel after
                    // 4096 of 10000 bytes deletes the local file and returns false. With an
                    // unknown length (-1), any count counts as success.
                    if ((length >= 0) && (count != length))
                    {
                        if (fileDowning != null)
                            fileDowning.delete();
                        return false;
                    }
                    return true;

                } catch (MalformedURLException e)
                {
                    e.printStackTrace();
                    // A partial file at the local path is removed; a download to a stream has no
                    // file to remove.
                    if (fileDowning != null)
                        fileDowning.delete();
                    return false;
                } catch (IOException e)
                {
                    e.printStackTrace();
                    if (fileDowning != null)
                        fileDowning.delete();
                    return false;
                }
            }
        }
    }

    /**
     * Posts the file as multipart/form-data built by hand: a part header with field name
     * fileupload1 and the file name, the raw bytes, CRLF, then the closing boundary. It counts as
     * success only when the status is 200, and it never sets respondCode.
     */
    public boolean uploadFile(FileRecord record)
    {
        Log.d("BUGTEST", "upload a file:" + record.fileLocalPath + " to " + record.fileUrl);
        final String BOUNDARY = java.util.UUID.randomUUID().toString(); // 边界标识 随机生成
        final String PREFIX = "--", LINE_END = "\r\n";
        final String CONTENT_TYPE = "multipart/form-data"; // 内容类型
        String url = record.fileUrl;

        try
        {
            // Current-file state and MSG_TRANS_FILE_CHANGE are set before the request is built.
            mLastFileRecord = record;
            mCurrentFilePos = 0;
            if (mHandler != null)
                mHandler.sendEmptyMessage(FileTransMessage.MSG_TRANS_FILE_CHANGE);

            URL uri = new URL(url);
            HttpURLConnection conn = (HttpURLConnection) uri.openConnection();

            if (record.connectTimeout != -1)
                conn.setConnectTimeout(record.connectTimeout);
            else
                conn.setConnectTimeout(mConnectTimeout);

            if (record.readTimeout != -1)
                conn.setReadTimeout(record.readTimeout);
            else
                conn.setReadTimeout(mReadTimeout);

            conn.setDoInput(true); // 允许输入流
            conn.setDoOutput(true); // 允许输出流
            conn.setUseCaches(false); // 不允许使用缓存
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Connection", "keep-alive"); // 维持长连接
            conn.setRequestProperty("Content-Type", CONTENT_TYPE + "; boundary=" + BOUNDARY);
            conn.setRequestProperty("Accept-Encoding", "gzip,deflate,sdch");
            conn.setAllowUserInteraction(false);
            // Chunked streaming with 1024-byte chunks sends the body as it is written, without
            // buffering the whole file in memory.
            conn.setChunkedStreamingMode(1024);
            File file = new File(record.fileLocalPath);

            // A missing or non-regular local file fails before any byte is sent.
            if ((!file.exists()) || !file.isFile())
            {
                Log.d("BUGTEST", "Upload file faild, local file not found.");
                return false;
            }

            StringBuilder sb = new StringBuilder();
            sb.append(PREFIX);
            sb.append(BOUNDARY);
            sb.append(LINE_END);
            /**
             * 这里重点注意：
             * name里面的值为服务器端需要用key 只有这个key 才可以得到对应的文件
             * filename是文件的名字，包含后缀名的 比如:abc.png
             */
            sb.append("Content-Disposition: form-data; name=\"fileupload1\"; filename=\"" + file.getName() + "\""
                    + LINE_END);
            sb.append("Content-Type: application/octet-stream" + LINE_END);
            sb.append(LINE_END);
            OutputStream outputSteam = null;
            long fileLen = file.length();
            mCurrentFileLen = fileLen;

            // getBytes uses the platform default charset, which is UTF-8 on Android, so a
            // non-ASCII file name is sent as UTF-8.
            byte[] dataExt = sb.toString().getBytes();
            byte[] end_data = (PREFIX + BOUNDARY + PREFIX + LINE_END).getBytes();

            // The length is header bytes plus file bytes plus the 2-byte CRLF plus the closing
            // boundary; the 36-character UUID makes end_data 42 bytes, so a 150-byte header and a
            // 1000-byte file give 150+1000+2+42 = 1194.
            conn.setRequestProperty("Content-Length",
                    String.valueOf(dataExt.length + fileLen + LINE_END.getBytes().length + end_data.length));

            outputSteam = conn.getOutputStream();

            DataOutputStream dos = new DataOutputStream(outputSteam);
            dos.write(dataExt);

            int len = 0;

            InputStream is = new FileInputStream(file);

            int count = 0;
            // An empty file returns -1 on the first read, so the loop body, and with it the
            // percent division by fileLen, never runs.
            while ((len = is.read(mIOBuf)) != -1)
            {

                dos.write(mIOBuf, 0, len);
                count += len;

                if ((SystemClock.uptimeMillis() - mRateLastSwicthSec) > 1 * 1000)
                {
                    mRateSecIndex = (mRateSecIndex + 1) % mRateCacheSec;
                    mRateSecBytes[mRateSecIndex] = 0;

                    mRateLastSwicthSec = SystemClock.uptimeMillis();
                }

                mRateSecBytes[mRateSecIndex] += len;

                // For example, 4096 of 16384 bytes gives 25.
                mCurrentFilePos = (int) ((float) count / fileLen * 100);
                if (mHandler != null)
                    mHandler.sendEmptyMessage(FileTransMessage.MSG_TRANS_FILE_POS_CHANGE);
            }

            is.close();

            // If the file changed size while being read, this returns false before the closing
            // boundary is written.
            if ((fileLen >= 0) && (count != fileLen))
                return false;

            // The CRLF ends the file part, and end_data closes the multipart body.
            dos.write(LINE_END.getBytes());
            dos.write(end_data);

            dos.flush();

            dos.close();
            outputSteam.close();

            // Reads the server's reply after the whole body is sent; any status other than 200,
            // even another 2xx, counts as failure.
            int res = conn.getResponseCode();
            Log.e("BUGTEST", "response code:" + res);
            if (res == 200)
                return true;
            else
                return false;

        } catch (MalformedURLException e)
        {
            e.printStackTrace();
        } catch (IOException e)
        {
            e.printStackTrace();
        }
        // Reached only after an exception was caught and printed.
        return false;
    }
}
