package co.prilanex.example;

import android.app.Activity;
import android.content.Intent;

import co.prilanex.android.unityadapter.UnityAdapter;

/**
 * A Unity game's Activity, as far as the client needs it: it hands its activity results to the
 * adapter.
 */
public class ExampleUnityActivity extends Activity {
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        UnityAdapter.onActivityResult(requestCode, resultCode, data);
    }
}
