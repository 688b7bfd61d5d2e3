/*
 * Stand-in for Android's hidden framework interface android.content.pm.IPackageInstallObserver,
 * which the public Android 15 jar does not hold. SystemExecuteUtil names it for the hidden
 * PackageManager.installPackage call; only the members it uses are here.
 */
package android.content.pm;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IPackageInstallObserver extends IInterface {
    void packageInstalled(String packageName, int returnCode) throws RemoteException;

    abstract class Stub extends Binder implements IPackageInstallObserver {
        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
