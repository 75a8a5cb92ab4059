package com.zendesk.sdk.storage;

import android.content.Context;
import android.support.annotation.NonNull;

import com.zendesk.logger.Logger;
import com.zendesk.sdk.network.impl.ZendeskConfig;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Entry point to the SDK's storages.
 *
 */
public enum SdkStorage {
    INSTANCE;

    private final static String LOG_TAG = SdkStorage.class.getSimpleName();
    private final Set<UserStorage> mUserStorage;
    private Context mContext;

    SdkStorage() {
        // LinkedHashSet keeps registration order. The synchronized wrapper covers single calls,
        // while iteration locks the set explicitly below.
        mUserStorage = Collections.synchronizedSet(new LinkedHashSet<UserStorage>());
    }

    /**
     * Initializes SDK storage with a context
     *
     * @param context the context that is used by this storage.
     */
    public void init(Context context) {
        if (context != null) {
            // Keeping the application context stops this singleton from holding on to an Activity.
            this.mContext = context.getApplicationContext();

            if (ZendeskConfig.INSTANCE.isCoppaEnabled()) {
                // Runs before registration, on a fresh IdentityStorage built from the new context.
                identity().anonymiseIdentity();
            }

            this.registerUserStorage(new RequestStorage(mContext));
            this.registerUserStorage(new IdentityStorage(mContext));

        } else {
            Logger.w(LOG_TAG, "A null context was passed, storage won't work.");
        }
    }

    @NonNull
    public RequestStorage requests() {
        // Each accessor builds a new object over mContext. Before init() mContext is null, which
        // IdentityStorage tolerates and SdkSettingsStorage does not.
        return new RequestStorage(mContext);
    }

    @NonNull
    public SdkSettingsStorage settings() {
        return new SdkSettingsStorage(mContext);
    }

    @NonNull
    public IdentityStorage identity() {
        return new IdentityStorage(mContext);
    }

    /**
     * Register other places that can be cleared.
     *
     * @param userStorage the storage to clear along with the SDK's user data
     */
    public void registerUserStorage(UserStorage userStorage) {
        if (this.mUserStorage == null) {
            Logger.e(LOG_TAG, "Additional storage set is null, returning...");
            return;
        }

        if (userStorage == null) {
            Logger.e(LOG_TAG, "Supplied UserStorage is null, returning...");
            return;
        }

        // Find a duplicate class instance of UserStorage and remove.
        synchronized (this.mUserStorage) {
            boolean removedDuplicate = false;
            final Iterator<UserStorage> iterator = mUserStorage.iterator();

            // Registration keeps at most one instance per class, so stopping after the first match
            // is enough.
            while (iterator.hasNext() && !removedDuplicate) {
                final UserStorage ustorage = iterator.next();
                if (ustorage != null && ustorage.getClass().equals(userStorage.getClass())) {
                    Logger.d(LOG_TAG, "There is already an instance of %s registered, will not add a duplicate", userStorage.getClass().getSimpleName());

                    // When duplicate is found clear old UserStorage data, unless both share the same cache key.
                    if (!ustorage.getCacheKey().equals(userStorage.getCacheKey())) {
                        ustorage.clearUserData();
                    }
                    iterator.remove();
                    removedDuplicate = true;
                }
            }
        }

        // The old instance of the same class was removed above, so this adds the new one in its
        // place.
        boolean wasAdded = mUserStorage.add(userStorage);
        Logger.d(LOG_TAG, "Additional user storage size %s, modified %s", mUserStorage.size(), wasAdded);
    }

    /**
     * Clears user data from the storages that are created by the SDK.
     */
    public void clearUserData() {
        if (mUserStorage == null) {
            Logger.w(LOG_TAG, "Additional user storage is null, returning...");
            return;
        }

        synchronized (mUserStorage) {
            // Call clearUserData() on any UserStorage.
            for (UserStorage userStorage : mUserStorage) {
                if (userStorage != null) {
                    userStorage.clearUserData();
                }
            }
        }
    }

    public Set<UserStorage> getUserStorage() {
        // A live read-only view that reflects later registrations.
        return Collections.unmodifiableSet(mUserStorage);
    }

    /**
     * Secondary storage interface, implemented by other storage objects
     * to perform additional operations when removing user data.
     */
    public interface UserStorage {
        void clearUserData();
        String getCacheKey();
    }
}
