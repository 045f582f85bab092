/*
 * Drives RxPermissions under Robolectric with CAMERA already granted. requestEach emits nothing
 * until the hidden RxPermissionsFragment, found by RxPermissions.TAG, receives
 * onRequestPermissionsResult. After that it emits one result per name in the order requested, with
 * the granted CAMERA placed in between. request folds its names into a single Boolean. One result
 * callback answers both calls, because they go through the same fragment.
 */
package com.tbruyelle.rxpermissions2;

import android.Manifest;
import android.content.pm.PackageManager;
import android.support.v4.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RxPermissionsTest {

    @Test
    public void grantedPermissionIsReportedAtOnceOthersWhenTheUserAnswers() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        List<String> results = new ArrayList<>();
        List<Boolean> all = new ArrayList<>();
        RxPermissions rxPermissions = new RxPermissions(activity);

        rxPermissions.requestEach(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA,
                Manifest.permission.ACCESS_COARSE_LOCATION)
                .subscribe(p -> results.add(p.name.substring(19) + "=" + p.granted));
        rxPermissions.request(Manifest.permission.CAMERA, Manifest.permission.ACCESS_COARSE_LOCATION).subscribe(all::add);
        // Nothing has been emitted yet, not even the CAMERA permission that is already granted.
        assertEquals(new ArrayList<String>(), results);

        RxPermissionsFragment fragment = (RxPermissionsFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(RxPermissions.TAG);
        // Only the two permissions that were not granted appear in the answer; the request code 42
        // is arbitrary for this test.
        fragment.onRequestPermissionsResult(42,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_COARSE_LOCATION},
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});

        List<String> expected = new ArrayList<>();
        expected.add("WRITE_EXTERNAL_STORAGE=true");
        expected.add("CAMERA=true");
        expected.add("ACCESS_COARSE_LOCATION=false");
        assertEquals(expected, results);
        // request emits once, and the value is false because ACCESS_COARSE_LOCATION was denied.
        assertEquals(1, all.size());
        assertEquals(false, all.get(0));
    }
}
