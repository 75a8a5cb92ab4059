package com.zendesk.sdk.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.Nullable;

import com.google.gson.Gson;
import com.zendesk.logger.Logger;
import com.zendesk.sdk.model.access.AccessToken;
import com.zendesk.sdk.model.access.AnonymousIdentity;
import com.zendesk.sdk.model.access.AuthenticationType;
import com.zendesk.sdk.model.access.Identity;
import com.zendesk.sdk.model.access.JwtIdentity;
import com.zendesk.sdk.network.impl.ZendeskGsonProvider;
import com.zendesk.util.StringUtils;

import java.util.Locale;
import java.util.UUID;

/**
 * A storage helper for storing a user's {@link Identity}, {@link AccessToken} plus random UUID
 * generation.
 *
 */
public class IdentityStorage implements SdkStorage.UserStorage {

    private static final String LOG_TAG = "IdentityStorage";

    // Generic storage
    private static final String PREFS_NAME = "zendesk-token";

    // Access Token storage
    private static final String TOKEN_KEY = "stored_token";
    /**
     * Filled in with Locale.US by getStoredAccessTokenAsBearerToken. A token "abc" becomes "Bearer
     * abc".
     */
    private final String BEARER_FORMAT = "Bearer %s";

    // Identity storage
    private static final String IDENTITY_KEY = "zendesk-identity";
    private static final String IDENTITY_TYPE_KEY = "zendesk-identity-type";
    private static final String UUID_KEY = "uuid";


    private final SharedPreferences mStorage;
    private final Gson mGson;

    IdentityStorage(Context context) {
        // A null context leaves mStorage null. Every method checks for that and falls back to
        // doing nothing or returning null rather than throwing.
        mStorage = null == context ? null : context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (mStorage == null) {
            Logger.w(LOG_TAG, "Storage was not initialised, user token will not be stored.");
        }
        this.mGson = ZendeskGsonProvider.INSTANCE.getZendeskGson();
    }

    /**
     * Store a given access token for later retrieval.
     *
     * @param token The access token to store
     */
    public void storeAccessToken(AccessToken token) {
        if (null != mStorage && null != token) {
            final String json = mGson.toJson(token);

            // Replaces any earlier token. A null token is ignored and does not clear the stored
            // one.
            mStorage.edit().putString(TOKEN_KEY, json).apply();
        }
    }

    /**
     * Retrieve the previously stored access token.
     *
     * @return The user's access token otherwise null
     */
    public AccessToken getStoredAccessToken() {
        AccessToken accessToken = null;
        if (null != mStorage) {
            final String json = mStorage.getString(TOKEN_KEY, null);
            // A missing or empty value returns null without calling Gson.
            if (StringUtils.hasLength(json)) {
                accessToken = mGson.fromJson(json, AccessToken.class);
            }
        }
        return accessToken;
    }

    /**
     * Return the stored {@link AccessToken} formatted as the String required in an Authorisation header, "Bearer {token}".
     *
     * @return The formatted access token, null if the access token does not exist.
     */
    @Nullable
    public String getStoredAccessTokenAsBearerToken(){
        AccessToken accessToken = getStoredAccessToken();
        if(null == accessToken)
            Logger.w(LOG_TAG, "There is no stored access token, have you initialised an identity and requested an access token?");

        // Locale.US keeps the header text independent of the device locale.
        return null == accessToken ? null : String.format(Locale.US, BEARER_FORMAT, accessToken.getAccessToken());
    }


    /**
     * Generate a random UUID or return existing UUID if it has already been created and stored.
     *
     * @return A UUID either new or previously generated.
     */
    public String getUUID() {

        final String randomUUID;
        // Only an absent key triggers generation. Any stored value is returned as it is.
        if (null != mStorage && mStorage.contains(UUID_KEY)) {
            Logger.d(LOG_TAG, "Fetching UUID from preferences store");
            randomUUID = mStorage.getString(UUID_KEY, "");
        } else {
            Logger.d(LOG_TAG, "Generating new UUID");
            // Without storage, a new UUID is returned on every call, so callers get no stable id.
            randomUUID = UUID.randomUUID().toString();
            if (null != mStorage) {
                Logger.d(LOG_TAG, "Storing new UUID in preference store");
                mStorage.edit().putString(UUID_KEY, randomUUID).apply();
            }
        }

        return randomUUID;
    }

    /**
     * Store an identity for later retrieval.
     *
     * @param identity Identity to store
     */
    public void storeIdentity(Identity identity) {
        if (null == mStorage) {
            Logger.e(LOG_TAG, "Storage is not initialised, will not store the identity");
            return;
        }

        if (null == identity) {
            Logger.e(LOG_TAG, "identity is null, will not store the identity");
            return;
        }

        String json = null;
        String type = null;
        String sdkGuid = null;

        if (identity instanceof AnonymousIdentity) {
            Logger.d(LOG_TAG, "Storing anonymous identity");
            json = mGson.toJson(identity, AnonymousIdentity.class);
            type = AuthenticationType.ANONYMOUS.getAuthenticationType();
            // The anonymous identity's sdk guid is written under UUID_KEY in the same edit, so
            // later getUUID calls return it instead of generating one.
            sdkGuid = ((AnonymousIdentity) identity).getSdkGuid();
        } else if (identity instanceof JwtIdentity) {
            Logger.d(LOG_TAG, "Storing jwt identity");
            json = mGson.toJson(identity, JwtIdentity.class);
            type = AuthenticationType.JWT.getAuthenticationType();
        } else {
            Logger.e(LOG_TAG, "Unknown authentication type, identity will not be stored");
        }

        // Other Identity subtypes leave json and type null, so nothing is written and any earlier
        // identity stays stored.
        if (StringUtils.hasLength(json) && null != type) {
            final SharedPreferences.Editor editor = mStorage.edit();
            // The identity and its type go into one editor and are applied together. getIdentity
            // needs both to decode the JSON.
            editor.putString(IDENTITY_KEY, json).putString(IDENTITY_TYPE_KEY, type);
            if(StringUtils.hasLength(sdkGuid)){
                editor.putString(UUID_KEY,sdkGuid);
            }
            editor.apply();
        }
    }

    /**
     * Retrieve a previously stored identity
     *
     * @return The previously stored identity, otherwise null
     */
    @Nullable
    public Identity getIdentity() {
        Identity identity = null;
        if (null != mStorage) {
            String json = mStorage.getString(IDENTITY_KEY, null);
            String type = mStorage.getString(IDENTITY_TYPE_KEY, null);
            if (StringUtils.hasLength(json) && StringUtils.hasLength(type)) {
                // The stored type string picks the concrete class, because the JSON is read back
                // with a fixed target type.
                AuthenticationType authType = AuthenticationType.getAuthType(type);

                if (AuthenticationType.JWT == authType) {
                    Logger.d(LOG_TAG, "Loading Jwt identity");
                    identity = mGson.fromJson(json, JwtIdentity.class);
                } else if (AuthenticationType.ANONYMOUS == authType) {
                    Logger.d(LOG_TAG, "Loading Anonymous identity");
                    identity = mGson.fromJson(json, AnonymousIdentity.class);
                } else {
                    Logger.e(LOG_TAG, "Unknown identity type, identity will be null");
                }
            }
        }

        return identity;
    }

    /**
     * Retrieves a previously stored identity, if it's an anonymous identity with an email or name
     * it will anonymise it by removing all of its information and only retaining the unique external ID.
     *
     * @return The previously stored identity as it was before anonymisation, or null if the
     * storage or the identity could not be found.
     */
    @Nullable
    public Identity anonymiseIdentity() {
        Identity identity = null;
        if (null == mStorage) {
            Logger.e(LOG_TAG, "Cannot anonymise identity as the storage is null");
        } else {
            // This is the identity as loaded, and it is what gets returned, so the caller still
            // sees the email and name removed below.
            identity = getIdentity();

            if (null == identity) {
                Logger.w(LOG_TAG, "Cannot anonymise a null identity.");
            } else if (identity instanceof AnonymousIdentity) {
                final AnonymousIdentity anonymousIdentity = (AnonymousIdentity) identity;

                final boolean isIdentified = StringUtils.hasLength(anonymousIdentity.getEmail())
                        || StringUtils.hasLength(anonymousIdentity.getName());

                if (isIdentified) {
                    // Only the external id carries over into the replacement identity. Email and
                    // name are dropped.
                    final AnonymousIdentity newAnonymousIdentity =
                            new AnonymousIdentity.Builder()
                                    .withExternalIdentifier(anonymousIdentity.getExternalId())
                                    .build();

                    // Overwrites the stored identity and type. The access token and UUID are left
                    // to storeIdentity's own rules.
                    storeIdentity(newAnonymousIdentity);
                }

            } else {
                Logger.d(LOG_TAG, "Identity is not anonymous, no anonymisation is required");
            }
        }

        return identity;
    }

    /**
     * Wipes any data stored by SharedPreferences.
     */
    @Override
    public void clearUserData() {
        if (mStorage != null) {
            // Clears the whole zendesk-token file: token, identity, type and UUID. The next
            // getUUID generates a new one.
            mStorage.edit().clear().apply();
        }
    }

    /**
     * @return The name of the preferences file backing this storage.
     */
    @Override
    public String getCacheKey() {
        return PREFS_NAME;
    }
}
