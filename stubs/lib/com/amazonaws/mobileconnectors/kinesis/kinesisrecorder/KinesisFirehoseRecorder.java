/*
 * Stand-in for com.amazonaws.mobileconnectors.kinesis.kinesisrecorder.KinesisFirehoseRecorder of
 * the AWS SDK for Android (aws-android-sdk-kinesis), which the project's registries don't serve.
 * Saved records are kept, as the real recorder keeps them, in a file under the given directory
 * (one line per record: [stream, record]). No delivery stream is reachable from here, so
 * submitAllRecords() leaves them stored, as the real one does when it cannot send.
 */
package com.amazonaws.mobileconnectors.kinesis.kinesisrecorder;

import com.amazonaws.AmazonClientException;
import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.regions.Regions;

import org.json.JSONArray;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

public class KinesisFirehoseRecorder {
    private static final String RECORDER_FOLDER_NAME = "kinesis_firehose_recorder";
    private static final String RECORDS_FILE_NAME = "records";

    private final File mRecordsFile;

    public KinesisFirehoseRecorder(File aDirectory, Regions aRegion, CognitoCachingCredentialsProvider aCredentialsProvider) {
        mRecordsFile = new File(new File(aDirectory, RECORDER_FOLDER_NAME), RECORDS_FILE_NAME);
    }

    public void saveRecord(String aRecord, String aStreamName) {
        synchronized (KinesisFirehoseRecorder.class) {
            mRecordsFile.getParentFile().mkdirs();
            try (Writer writer = new OutputStreamWriter(new FileOutputStream(mRecordsFile, true), StandardCharsets.UTF_8)) {
                writer.write(new JSONArray().put(aStreamName).put(aRecord).toString());
                writer.write('\n');
            } catch (IOException e) {
                throw new AmazonClientException("Error saving record", e);
            }
        }
    }

    public void submitAllRecords() {
    }
}
