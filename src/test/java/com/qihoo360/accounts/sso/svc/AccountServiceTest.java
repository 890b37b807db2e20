/*
 * Drives AccountService in-process through the same AIDL interface a bound client uses, with
 * Robolectric's ServiceController creating and destroying it. One test saves, updates, reads and
 * removes an account and its user data as the service's own package. It then creates the stop flag
 * file and checks that both a new bind and the binder already handed out are refused. The other
 * test fakes a foreign caller uid with ShadowBinder and seeds an old-named client list that
 * start-up must migrate. It checks that only the migrated entry may read accounts and that the
 * list is written back on destroy.
 */
package com.qihoo360.accounts.sso.svc;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import com.qihoo360.accounts.IAccountManagerService;
import com.qihoo360.accounts.LocationCallback;
import com.qihoo360.accounts.QihooAccount;
import com.qihoo360.accounts.base.utils.ServiceFileUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBinder;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/** The account service as another app binds and calls it. */
@RunWith(RobolectricTestRunner.class)
public class AccountServiceTest {
    /**
     * A uid that is not this app's; the package manager shadow maps it to whichever package a test
     * needs, so a call made under it looks like another app's.
     */
    static final int OTHER_UID = 10123;

    /** The caller's side of the callback: the error codes it receives. */
    static class Errors extends LocationCallback.Stub {
        /**
         * One entry per callback, in arrival order: 0 for a result, otherwise the reported code.
         */
        final List<Integer> codes = new ArrayList<>();
        public void onResult(Bundle result) { codes.add(0); }
        public void onError(int errorNumber, int errorCode, String message) {
            // When a message is given it must hold a number, which is recorded in place of
            // errorCode; a non-numeric message throws NumberFormatException inside the callback.
            codes.add(message == null ? errorCode : Integer.parseInt(message));
        }
    }

    /**
     * Only an intent with this action and the sdk_version extra gets a binder, as the plain intent
     * in accountsAndUserData shows; a null binder is passed back as null so a refused bind can be
     * asserted.
     */
    static IAccountManagerService bind(AccountService service) {
        IBinder binder = service.onBind(new Intent("com.qihoo360.accounts.action.START_SERVICE").putExtra("sdk_version", 1));
        return binder == null ? null : IAccountManagerService.Stub.asInterface(binder);
    }

    @Test
    public void accountsAndUserData() throws Exception {
        ServiceController<AccountService> c = Robolectric.buildService(AccountService.class).create();
        assertNull(c.get().onBind(new Intent()));
        IAccountManagerService svc = bind(c.get());
        String me = RuntimeEnvironment.getApplication().getPackageName();
        QihooAccount acc = new QihooAccount("reader", "1001", "Q1", "T1", "default_360");
        svc.saveAccount(acc, me, null);
        assertEquals("1001", svc.getAccounts(me, null)[0].getQid());
        // The update is found through qid 1001, so the new name, Q and T replace the saved ones.
        assertTrue(svc.updateAccount(new QihooAccount("reader2", "1001", "Q2", "T2", "default_360"), me, null));
        assertEquals("Q2", svc.getAccounts(me, null)[0].getQ());

        Errors errors = new Errors();
        char[] longValue = new char[129];
        java.util.Arrays.fill(longValue, 'x');
        svc.setUserData(acc, "nick", "山中", me, errors);
        svc.setUserData(acc, "bio", new String(longValue), me, errors);
        assertEquals("山中", svc.getUserData(acc, "nick", me, errors));
        assertNull(svc.getUserData(acc, "bio", me, errors));
        svc.setUserData(acc, "", "x", me, errors);
        // Across the five user-data calls exactly two errors arrive, in this order, and no
        // onResult; the 129-character value is not stored, so reading it back gives null.
        assertEquals(List.of(20018, 20015), errors.codes);

        // Same qid but another account type is not removed, so removal matches on more than the
        // qid.
        assertFalse(svc.removeAccount(new QihooAccount("x", "1001", "", "", "weibo"), me, null));
        assertTrue(svc.removeAccount(acc, me, null));
        assertEquals(0, svc.getAccounts(me, null).length);

        // the stop flag: no binder, and the binder already handed out refuses every call
        assertTrue(ServiceFileUtils.getStopFlagFile(c.get()).createNewFile());
        // createNewFile returning true shows the flag was absent before; with it present, bind
        // gets no binder.
        assertNull(bind(c.get()));
        try {
            svc.getAccounts(me, null);
            fail("a stopped service answered");
        } catch (IllegalStateException expected) {
        }
    }

    @Test
    public void otherAppsNeedAVerifiedClientEntry() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setPackagesForUid(OTHER_UID, "com.other.app");
        // an earlier run's client list, in the old file: migrated on start
        File old = new File(ServiceFileUtils.getPath(app), "qihoo360_accounts_client_blacklist.dat");
        old.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(old)) {
            out.write("[{\"pkg\":\"com.trusted.app\",\"id\":1,\"flag\":15,\"values\":1,\"body\":\"t\"}]".getBytes());
        }
        // Creating the service moves the old-named list to the new file, which the next two
        // assertions check.
        ServiceController<AccountService> c = Robolectric.buildService(AccountService.class).create();
        File list = new File(ServiceFileUtils.getPath(app), "D98CAC33C34F4862DBC7B7F2B8B568DB.dat");
        assertFalse(old.exists());
        assertTrue(list.exists());
        IAccountManagerService svc = bind(c.get());

        // From here Binder.getCallingUid reports OTHER_UID, so the service checks calls against
        // com.other.app rather than this package.
        ShadowBinder.setCallingUid(OTHER_UID);
        try {
            Errors errors = new Errors();
            // another uid's package name, then an unverified client (its signature file can't verify)
            svc.authorizeClient(app.getPackageName(), errors);
            svc.authorizeClient("com.other.app", errors);
            // Claiming this app's name from a foreign uid, then asking as an unlisted package,
            // each yield one error.
            assertEquals(List.of(20008, 20019), errors.codes);
            try {
                svc.getAccounts("com.other.app", errors);
                fail("an unverified client read the accounts");
            } catch (SecurityException expected) {
            }
            // The refused read also reports through the callback before throwing, as the third
            // code.
            assertEquals(20008, (int) errors.codes.get(2));

            // the migrated entry: read, upload and sync capabilities
            shadowOf(app.getPackageManager()).setPackagesForUid(OTHER_UID, "com.trusted.app");
            // Remapping the uid makes the caller the migrated entry; the read is allowed and empty
            // because this test saved no account.
            assertEquals(0, svc.getAccounts("com.trusted.app", errors).length);
        } finally {
            // Restores the real calling uid so later tests in the same JVM are not seen as a
            // foreign app.
            ShadowBinder.reset();
        }
        // the refused client is kept in the list when the service stops
        c.destroy();
        // destroy writes the list out; both the refused and the migrated package must be in it.
        String saved = new String(java.nio.file.Files.readAllBytes(list.toPath()));
        assertTrue(saved, saved.contains("com.other.app") && saved.contains("com.trusted.app"));
    }
}
