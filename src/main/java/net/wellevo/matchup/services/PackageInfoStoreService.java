/*
 * Holds this app's PackageInfo. The constructor stores an empty PackageInfo, so getPackageInfo
 * doesn't return null before Init. Init swaps in the real one from PackageManager while
 * packageName is still unset. On NameNotFoundException it keeps the empty one.
 */
package net.wellevo.matchup.services;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import net.wellevo.matchup.viewmodels.ContextProvider;

public class PackageInfoStoreService extends ServiceBase {

    private PackageInfo mPackageInfo;

    public PackageInfoStoreService() {
        mPackageInfo = new PackageInfo();
    }

    @Override
    public void Finalize() {
    }

    @Override
    public void Init() {
        if (mPackageInfo == null || mPackageInfo.packageName == null) {
            try {
                mPackageInfo = ContextProvider.getApplicationContext().getPackageManager().getPackageInfo(ContextProvider.getApplicationContext().getPackageName(), 0);
            }
            catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    public PackageInfo getPackageInfo() {
        return mPackageInfo;
    }
}
