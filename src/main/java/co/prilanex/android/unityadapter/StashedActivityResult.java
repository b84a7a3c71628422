package co.prilanex.android.unityadapter;

import android.content.Intent;

/**
 * An activity result held until a UnityAdapter exists to hand it to its client.
 */
class StashedActivityResult {
    final int requestCode;
    final int resultCode;
    final Intent data;

    StashedActivityResult(int requestCode, int resultCode, Intent data) {
        this.requestCode = requestCode;
        this.resultCode = resultCode;
        this.data = data;
    }
}
