// Stand-in for Amazon Cognito, which cannot be had here: while the resource storageEndpoint points the
// storage at the local S3 stand-in (stubs/storage), the provider answers that server's own keys and
// refreshes nothing over the network; with the resource empty it is the real Cognito provider.
package storage;

import android.content.Context;

import com.amazonaws.auth.AWSSessionCredentials;
import com.amazonaws.auth.BasicSessionCredentials;
import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.regions.Regions;

import beltavel.main.R;

public class StorageCredentialsProvider extends CognitoCachingCredentialsProvider {

    /** The key pair of the S3 stand-in's (s3rver's) default account, the only key it knows. */
    private static final AWSSessionCredentials LOCAL_CREDENTIALS =
            new BasicSessionCredentials("S3RVER", "S3RVER", "local");

    private final boolean local;

    public StorageCredentialsProvider(Context context, String identityPoolId, Regions region) {
        super(context, identityPoolId, region);
        local = !context.getString(R.string.storageEndpoint).isEmpty();
    }

    @Override
    public AWSSessionCredentials getCredentials() {
        return local ? LOCAL_CREDENTIALS : super.getCredentials();
    }

    @Override
    public void refresh() {
        if (!local) {
            super.refresh();
        }
    }
}
