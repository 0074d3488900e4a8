/*
 * Robolectric tests of HttpFileTranser against a local TestServer. They cover downloads to files
 * and streams, failures with and without the continue flags, the local-file shortcut, the
 * before-finished callback, waiting, cancelling and multipart uploads. The transfer reports
 * through a main-looper Handler as message codes, which the tests collect in messages. finish()
 * waits for the run and then idles the looper, so every queued message is recorded before a check.
 */
package com.bravilor.cordova;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeoutException;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HttpFileTranserTest {
    private TestServer server;
    private File dir;
    private final List<Integer> messages = new ArrayList<>();
    /**
     * Collapsing runs of 2 keeps the expected lists independent of chunk size: 1,2,2,2,5 is
     * recorded as 1,2,5.
     */
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // progress (2) comes once per chunk read: a run of them is kept as one
            if (msg.what != 2 || messages.isEmpty() || messages.get(messages.size() - 1) != 2) messages.add(msg.what);
        }
    };

    @Before
    public void setUp() throws Exception {
        server = new TestServer();
        dir = Files.createTempDirectory("local").toFile();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static byte[] bytes(int size, int seed) {
        byte[] b = new byte[size];
        // Byte i is i*31+seed cut to a byte, so two seeds differ at every position and a misplaced
        // chunk fails the array comparison.
        for (int i = 0; i < size; i++) b[i] = (byte) (i * 31 + seed);
        return b;
    }

    /**
     * waitFinish returns the run's result, but messages posted during the run stay queued on the
     * main looper until it is idled here.
     */
    private boolean finish(HttpFileTranser transer) throws TimeoutException {
        boolean result = transer.waitFinish();
        shadowOf(Looper.getMainLooper()).idle();
        return result;
    }

    private static byte[] read(File file) throws Exception {
        return Files.readAllBytes(file.toPath());
    }

    @Test
    public void downloadsToFilesAndStreams() throws Exception {
        server.write("/files/a.bin", bytes(600, 1));
        server.write("/files/b.bin", bytes(700, 2));
        server.write("/files/c.bin", bytes(2000, 3));
        HttpFileTranser transer = new HttpFileTranser(handler);
        transer.addFileDownRecord(server.url("/files/"), "a.bin", dir + "/a.bin");
        // The fourth argument is a tag, and the local name may differ from the remote one and may
        // contain a space.
        transer.addFileDownRecord(server.url("/files/"), "b.bin", dir + "/saved copy.bin", "tag");
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // With a stream set, the bytes go to the stream and no file is written at the local path,
        // as the later exists check confirms.
        transer.addFileDownRecord(server.url("/files/"), "c.bin", dir + "/c.bin").setDownToStream(stream);
        transer.startFileTrans();

        assertTrue(finish(transer));
        assertArrayEquals(bytes(600, 1), read(new File(dir, "a.bin")));
        assertArrayEquals(bytes(700, 2), read(new File(dir, "saved copy.bin")));
        assertArrayEquals(bytes(2000, 3), stream.toByteArray());
        assertFalse(new File(dir, "c.bin").exists());
        // Each file reports 1, 2 and 5 with its progress run collapsed, and a single 3 ends the
        // whole run.
        assertEquals(Arrays.asList(1, 2, 5, 1, 2, 5, 1, 2, 5, 3), messages);
        assertEquals(3, transer.getFileCountPos());
        // After three files the counter reads 3, and the current file stands at 100 once it is
        // complete.
        assertEquals(100, transer.getCurrentFilePos());
        assertEquals("3 KBytes/秒", transer.getTransRateDesc());
    }

    @Test
    public void failedRecordStopsTheRunUnlessToldToContinue() throws Exception {
        server.write("/files/a.bin", bytes(10, 1));
        HttpFileTranser stop = new HttpFileTranser(handler);
        stop.addFileDownRecord(server.url("/files/"), "missing.bin", dir + "/missing.bin");
        stop.addFileDownRecord(server.url("/files/"), "a.bin", dir + "/a.bin");
        stop.startFileTrans();
        // A 404 on the first record ends the run false with codes 1 then 4, and the second record
        // is never requested.
        assertFalse(finish(stop));
        assertEquals(Arrays.asList(1, 4), messages);
        assertEquals(Collections.singletonList("GET /files/missing.bin"), server.requests);
        assertFalse(new File(dir, "missing.bin").exists());

        HttpFileTranser failedContinue = new HttpFileTranser(handler);
        // A fifth argument of true lets the run go on past a failure, here a connection refused on
        // port 1.
        failedContinue.addFileDownRecord("http://127.0.0.1:1/", "refused.bin", dir + "/refused.bin", "", true);
        failedContinue.addFileDownRecord(server.url("/files/"), "a.bin", dir + "/a.bin");
        HttpFileTranser notFoundContinue = new HttpFileTranser(handler);
        // setRemoteNoFileContinue lets the run go on past the 404 for this record.
        notFoundContinue.addFileDownRecord(server.url("/files/"), "missing.bin", dir + "/m.bin").setRemoteNoFileContinue(true);
        notFoundContinue.addFileDownRecord(server.url("/files/"), "a.bin", dir + "/a.bin");
        for (HttpFileTranser transer : Arrays.asList(failedContinue, notFoundContinue)) {
            messages.clear();
            transer.startFileTrans();
            assertTrue(finish(transer));
            // Both runs report 6 for the skipped record, then 1, 2, 5 for a.bin and 3 at the end,
            // and finish true.
            assertEquals(Arrays.asList(1, 6, 1, 2, 5, 3), messages);
        }

        // only a 404 continues under setRemoteNoFileContinue
        HttpFileTranser refused = new HttpFileTranser(handler);
        refused.addFileDownRecord("http://127.0.0.1:1/", "refused.bin", dir + "/r.bin").setRemoteNoFileContinue(true);
        refused.addFileDownRecord(server.url("/files/"), "a.bin", dir + "/a.bin");
        refused.startFileTrans();
        // A refused connection is not a missing remote file, so this flag does not save the run.
        assertFalse(finish(refused));
    }

    @Test
    public void successDirectCopiesTheLocalFileWithoutARequest() throws Exception {
        File local = new File(dir, "local.bin");
        Files.write(local.toPath(), bytes(5000, 4));
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        HttpFileTranser transer = new HttpFileTranser(handler);
        transer.addFileDownRecord(server.url("/files/"), "local.bin", local.getPath()).setSuccessDirect(true).setDownToStream(stream);
        transer.startFileTrans();

        assertTrue(finish(transer));
        assertArrayEquals(bytes(5000, 4), stream.toByteArray());
        // No request reached the server, so the 5000 bytes came from the local file alone.
        assertTrue(server.requests.isEmpty());
    }

    @Test
    public void beforeFinishedEventGetsTheResultBeforeTheLastMessage() throws Exception {
        final List<Boolean> results = new ArrayList<>();
        HttpFileTranser transer = new HttpFileTranser(handler);
        // The event receives the run's result, which is false here.
        transer.setBeforeFinishedEvent(results::add);
        transer.addFileDownRecord(server.url("/files/"), "missing.bin", dir + "/missing.bin");
        transer.startFileTrans();

        assertFalse(finish(transer));
        assertEquals(Collections.singletonList(false), results);
        // The codes are 1, 7 and 4, with the failure code 4 still last.
        assertEquals(Arrays.asList(1, 7, 4), messages);
    }

    @Test
    public void waitFinishTimesOutWhileRunningAndCancelStopsTheRun() throws Exception {
        server.write("/files/a.bin", bytes(5000, 1));
        HttpFileTranser transer = new HttpFileTranser(handler, 300);
        transer.addFileDownRecord(server.url("/files/"), "a.bin", dir + "/a.bin");
        transer.startFileTrans();
        try {
            // A zero wait while the 5000-byte download is still running throws TimeoutException
            // instead of returning a result.
            transer.waitFinish(0L);
            fail("no TimeoutException");
        } catch (TimeoutException expected) {
        }
        // A 5 s wait gives the run time to end, and it ends true.
        assertTrue(transer.waitFinish(5000L));

        // a stream that cancels the run once written: the next record is not fetched
        HttpFileTranser cancelled = new HttpFileTranser(handler);
        // The stream cancels the run on its first write and stores nothing, so waitFinish answers
        // false and b.bin is never requested.
        cancelled.addFileDownRecord(server.url("/files/"), "a.bin", dir + "/a.bin").setDownToStream(new ByteArrayOutputStream() {
            @Override
            public void write(byte[] b, int off, int len) {
                cancelled.cancelFileTrans();
            }
        });
        cancelled.addFileDownRecord(server.url("/files/"), "b.bin", dir + "/b.bin");
        cancelled.startFileTrans();
        assertFalse(cancelled.waitFinish());
        assertFalse(server.requests.contains("GET /files/b.bin"));
        // the cut-short download went to the stream: the file saved above at the same path stays
        assertArrayEquals(bytes(5000, 1), read(new File(dir, "a.bin")));
    }

    @Test
    public void uploadPostsTheFileAsMultipartAndNeeds200() throws Exception {
        File local = new File(dir, "report.txt");
        Files.write(local.toPath(), "upload me".getBytes());
        HttpFileTranser transer = new HttpFileTranser(handler);
        transer.addFileUploadRecord(server.url("/upload"), local.getPath());
        transer.startFileTrans();

        assertTrue(finish(transer));
        // The boundary is read back from the Content-Type header so the body can be checked part
        // by part.
        assertTrue(server.postType.startsWith("multipart/form-data; boundary="));
        String boundary = server.postType.substring(server.postType.indexOf('=') + 1);
        String body = new String(server.postBody, "UTF-8");
        // The file goes out as the part fileupload1 with its own name, typed
        // application/octet-stream, and is followed by the closing boundary.
        assertTrue(body.startsWith("--" + boundary + "\r\n"
                + "Content-Disposition: form-data; name=\"fileupload1\"; filename=\"report.txt\"\r\n"
                + "Content-Type: application/octet-stream\r\n\r\nupload me\r\n--" + boundary + "--"));

        // The same record run again against a 201 answer fails, because only 200 counts as
        // success.
        server.postStatus = 201;
        transer.startFileTrans();
        assertFalse(finish(transer));
    }

    @Test
    public void uploadOfAMissingFileFailsWithoutARequest() throws Exception {
        HttpFileTranser transer = new HttpFileTranser(handler);
        transer.addFileUploadRecord(server.url("/upload"), dir + "/missing.txt");
        transer.startFileTrans();

        // A missing local file fails the run before any request is made.
        assertFalse(finish(transer));
        assertTrue(server.requests.isEmpty());
    }
}
