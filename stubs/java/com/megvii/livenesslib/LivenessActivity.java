// Stand-in for the face liveness library and the camera, which can't be had here: it finishes at once with
// RESULT_OK and the pictures the person at the console gave (`face <image file>...`), one byte-array extra per
// picture under its name, or with RESULT_CANCELED when none were given.
package com.megvii.livenesslib;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.LinkedHashMap;
import java.util.Map;

public class LivenessActivity extends Activity {
    /** The pictures the check "takes": name to the file's bytes. */
    public static final Map<String, byte[]> PICTURES = new LinkedHashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (PICTURES.isEmpty()) {
            setResult(RESULT_CANCELED);
        } else {
            Intent result = new Intent();
            for (Map.Entry<String, byte[]> picture : PICTURES.entrySet()) {
                result.putExtra(picture.getKey(), picture.getValue());
            }
            setResult(RESULT_OK, result);
        }
        finish();
    }
}
