// Stand-in for the hidden framework interface android.content.pm.IPackageInstallObserver (an AIDL
// callback of the old PackageManager.installPackage, absent from the public SDK and from android-all).
// Only what the project's ApkSilentInstaller uses: the Stub it subclasses and packageInstalled.
package android.content.pm;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IPackageInstallObserver extends IInterface {
    void packageInstalled(String packageName, int returnCode) throws RemoteException;

    /**
     * Unlike the AIDL Stub, no onTransact dispatches packageInstalled.
     */
    abstract class Stub extends Binder implements IPackageInstallObserver {
        public Stub() {
            attachInterface(this, "android.content.pm.IPackageInstallObserver");
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
