package media;

import android.content.Context;
import android.content.Intent;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferNetworkLossHandler;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferService;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.S3ClientOptions;
import com.amazonaws.services.s3.model.ObjectMetadata;

import java.io.File;

import app.util.AppUtils;

import beltavel.main.R;

/**
 * Uploads chat media to the file storage with the AWS TransferUtility. A storage key such as
 * "files/imageMessages/<name>" is read back by AppUtils.buildS3Url as
 * STORAGE_ENDPOINT + "/files/imageMessages/<name>", so the storage is addressed path-style: the
 * first segment of the key ("files") is the bucket and the rest is the object key. The listener gets
 * progress, then TransferState.COMPLETED (or onError), on the main thread; the transfer id is the
 * one it is given. Each upload starts the TransferService (the caller stops it when the transfer
 * completes), and the network-loss handler the transfers check is created before the first one.
 */
public class S3FileTransfer {

    /** The storage host, the only place the upload endpoint is set (the resource storageEndpoint overrides it). */
    public static final String STORAGE_ENDPOINT = "https://storage.example";

    private static TransferUtility transferUtility;

    public static void upload(Context context, String key, File file, TransferListener transferListener) {
        int separator = key.indexOf('/');
        String bucket = key.substring(0, separator);
        String objectKey = key.substring(separator + 1);
        Context appContext = context.getApplicationContext();
        TransferNetworkLossHandler.getInstance(appContext);
        appContext.startService(new Intent(appContext, TransferService.class));
        getTransferUtility(context).upload(bucket, objectKey, file, new ObjectMetadata(), null, transferListener);
    }

    private static synchronized TransferUtility getTransferUtility(Context context) {
        if (transferUtility == null) {
            AmazonS3 s3Client = AppUtils.createS3Client();
            // The resource storageEndpoint, when not empty, replaces the fixed host.
            String endpointSetting = context.getString(R.string.storageEndpoint);
            s3Client.setEndpoint(endpointSetting.isEmpty() ? STORAGE_ENDPOINT : endpointSetting);
            s3Client.setS3ClientOptions(S3ClientOptions.builder().setPathStyleAccess(true).build());
            transferUtility = TransferUtility.builder()
                    .context(context.getApplicationContext())
                    .s3Client(s3Client)
                    .build();
        }
        return transferUtility;
    }
}
